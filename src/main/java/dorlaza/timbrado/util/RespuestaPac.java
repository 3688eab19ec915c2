/*
 * Carries the outcome of a service call: a numeric code, a message and a success flag.
 */
package dorlaza.timbrado.util;

public class RespuestaPac {

	private int codeRespuesta;
	/**
	 * Starts empty rather than null, while the code defaults to 0 and exito to false.
	 */
	private String mensaje="";
	private boolean exito;

	
	
	public String getMensaje() {
		return mensaje;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	public int getCodeRespuesta() {
		return codeRespuesta;
	}
	public void setCodeRespuesta(int codeRespuesta) {
		this.codeRespuesta = codeRespuesta;
	}
	public boolean isExito() {
		return exito;
	}
	public void setExito(boolean exito) {
		this.exito = exito;
	}

	
	
}
