package dorlaza.timbrado.util;

/**
 * Endpoint base URLs for the test and production environments, read through getValor.
 */
public enum PropiedadPac {

	URL_TIMBRAR_PRUEBAS("https://serviciosdemo.diverza.com/api/v2/documents/stamp"),
	URL_CANCELAR_PRUEBAS("https://serviciosdemo.diverza.com/api/v2/documents/"),
	
	URL_TIMBRAR_PRODUCCION("https://servicios.diverza.com/api/v2/documents/stamp"),
	/**
	 * Production cancellation has both v2 and v1 endpoints; the test environment has only v2.
	 */
	URL_CANCELAR_40_PRODUCCION("https://servicios.diverza.com/api/v2/documents/"),
	URL_CANCELAR_33_PRODUCCION("https://servicios.diverza.com/api/v1/documents/");

	private final String valor;
	
	private PropiedadPac(String valor) {
		this.valor = valor;
	}

	/**
	 * @return la url; con la propiedad pac.servidor (por ejemplo http://localhost:8089), esta
	 *         toma el lugar del esquema y del host, y la ruta se conserva
	 */
	public String getValor() {
		String servidor = System.getProperty("pac.servidor");
		return servidor == null ? valor : servidor + valor.substring(valor.indexOf("/api/"));
	}
	
	
}
