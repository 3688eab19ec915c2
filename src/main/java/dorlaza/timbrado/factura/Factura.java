package dorlaza.timbrado.factura;

import com.anca.registro.factory.PropiedadRegistro;
import com.anca.registro.factory.Registro;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * Esta clase prepara la conexion al pac y agrega la addenda al comprobante timbrado
 */
public class Factura {

    /**
     * Evita que el certificado del servidor lance una excepcion: acepta su cadena de certificados
     * y su host en las conexiones https
     */
    public static void getValidaExepcionCertificado() {
        try {
            TrustManager[] confianza = {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] cadena, String tipo) {
                }

                public void checkServerTrusted(X509Certificate[] cadena, String tipo) {
                }
            }};
            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(null, confianza, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((host, sesion) -> true);
        } catch (GeneralSecurityException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
    }

    /**
     * Convierte el texto de la addenda en un comentario xml
     * @param addenda texto de la addenda
     * @return comentario con la addenda, o vacio si no hay addenda
     */
    public static String creaAddendaComentario(String addenda) {
        return (addenda == null || addenda.isEmpty()) ? "" : "<!--" + addenda + "-->";
    }

    /**
     * Agrega la addenda al comprobante timbrado, antes del cierre de cfdi:Comprobante
     * @param xml comprobante timbrado
     * @param addenda contenido de la addenda
     * @return comprobante con la addenda
     */
    public static String agregaAddenda(String xml, String addenda) {
        int cierre = xml.lastIndexOf("</cfdi:Comprobante>");
        if (addenda.isEmpty() || cierre < 0) {
            return xml;
        }
        return xml.substring(0, cierre) + "<cfdi:Addenda>" + addenda + "</cfdi:Addenda>" + xml.substring(cierre);
    }
}
