/*
 * Holds the credentials, issuer RFC and document fields for requests to the stamping service and
 * builds JSON bodies from them by string concatenation: toString for stamping, toStringCancela for
 * cancellation, toStringStatus for status. The two constructors fill the fields that their body
 * reads, and setters supply the rest. Any field left null appears as the quoted text "null".
 */
package dorlaza.timbrado.util;

public class RequestJSON {

	//Credentials
	private String id;
	/**
	 * The id and token go into the credentials object of all three bodies.
	 */
	private String token;
	
	//Issuer
	private String rfc;
	
	//RFC Receptor
	private String rfcReceptor; 
	
	private String correo;
	
	//Document
	private String format;
	private String template;
	private String refId;
	private String certificateNumber;
	private String section;
	/**
	 * toString writes formatXml, not format, under the "format" key.
	 */
	private String formatXml;
	private String type;
	/**
	 * Receives the constructor's xml argument, placed unchanged between quotes as "content".
	 */
	private String content;
	
	//CFDI
	private String totalCfdi;
	
	//Motivo
	private String motivoCancelacion;
	
	//uuid
	private String uuidRelacion;
	
	// Constructor para timbrar
	public RequestJSON(String id, String token,String rfc, String correo,String refId,String certificateNumber,String xml,String type) {
		// Fixes format, template, section and formatXml to defaults, so callers supply only
		// identity and document data.
		this.id = id;
		this.token = token;
		this.rfc = rfc;
		this.correo = correo;
		this.content = xml;
		this.refId = refId;
		this.certificateNumber = certificateNumber;
		this.type = type;
		this.format = "xml+pdf";
		this.template = "letter";
		this.section = "all";
		this.formatXml = "xml";
	}
	
	// Constructor para cancelar
	public RequestJSON(String id, String token,String rfc, String certificateNumber) {
		// Leaves rfcReceptor, totalCfdi, motivoCancelacion and uuidRelacion null, so they must be
		// set before toStringCancela, or each is written as "null".
		this.id = id;
		this.token = token;
		this.rfc = rfc;
		this.certificateNumber = certificateNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRfc() {
		return rfc;
	}

	public void setRfc(String rfc) {
		this.rfc = rfc;
	}

	public String getCorreo() {
		return correo;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getCertificateNumber() {
		return certificateNumber;
	}

	public void setCertificateNumber(String certificateNumber) {
		this.certificateNumber = certificateNumber;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getFormatXml() {
		return formatXml;
	}

	public void setFormatXml(String formatXml) {
		this.formatXml = formatXml;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRfcReceptor() {
		return rfcReceptor;
	}

	public void setRfcReceptor(String rfcReceptor) {
		this.rfcReceptor = rfcReceptor;
	}

	public String getTotalCfdi() {
		return totalCfdi;
	}

	public void setTotalCfdi(String totalCfdi) {
		this.totalCfdi = totalCfdi;
	}

	public String getMotivoCancelacion() {
		return motivoCancelacion;
	}

	public void setMotivoCancelacion(String motivoCancelacion) {
		this.motivoCancelacion = motivoCancelacion;
	}

	public String getUuidRelacion() {
		return uuidRelacion;
	}

	public void setUuidRelacion(String uuidRelacion) {
		this.uuidRelacion = uuidRelacion;
	}

	//metodo de timbrado
	public String toString() { 
		// For example, with id "a" and token "b", the output begins {"credentials": {"id":
		// "a","token": "b"}, followed by issuer and then document.
		return "{\"credentials\": {\"id\": \""+this.id+"\",\"token\": \""+this.token+"\"},"
				+ "\"issuer\": {\"rfc\": \""+this.rfc+"\"},"
				+ "\"document\": {\"ref-id\": \""+this.refId+"\",\"certificate-number\": \""+this.certificateNumber+"\","
				+ "\"section\": \""+this.section+"\",\"format\": \""+this.formatXml+"\",\"template\": \""+this.template+"\","
				+ "\"type\": \""+this.type+"\",\"content\": \""+this.content+"\"}}"; 
	}
	
	//metodo de cancelacion 
		public String toStringCancela() {
			// The cancellation body puts document first, and uuidRelacion goes out under
			// "replacement-folio".
			return "{\"document\": {\"certificate-number\": \"" + this.certificateNumber + "\",\"rfc_receptor\": \"" + this.rfcReceptor
			+ "\",\"total_cfdi\": \"" +this.totalCfdi+ "\",\"motive\": \"" + this.motivoCancelacion + "\",\"replacement-folio\": \"" + this.uuidRelacion + "\"},"
					+ "\"credentials\": {\"id\": \""+this.id+"\",\"token\": \""+this.token+"\"},"
					+ "\"issuer\": {\"rfc\": \""+this.rfc+"\"}}"; 

		}
		
		//metodo de estatus 
				public String toStringStatus() {
					// Sends only the credentials, with a newline before the closing brace.
					return "{\"credentials\": {\"id\": \""+this.id+"\",\"token\": \""+this.token+"\"}\n}"; 

				}
}
