package dorlaza.timbrado.pac;

import com.anca.archivo.factory.Archivo;
import com.anca.registro.factory.PropiedadRegistro;
import com.anca.registro.factory.Registro;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.bind.DatatypeConverter;

import dorlaza.timbrado.factura.Factura;
import dorlaza.timbrado.util.PropiedadPac;
import dorlaza.timbrado.util.RespuestaPac;

/*
 * Esta clase se encarga de timbrar y cancelar los comprobantes.
 * Solo determina si existieron problemas o se ejecuto correctamente la petición
 */
public class Pac {

    /**
     * Timbra el xml y lo guarda en el directorio indicado
     *
     * @param produccion indica si esta en ambiente de produccion
     * @param id     id interno
     * @param token   token del pac
     * @param rfc id del pac in
     * @param correo   cuenta de correo del pac in
     * @param xml texto del comprobantes
     * @param refId id interno
     * @param certificateNumber numero de certificado
     * @param directorio ubicacion de archivos
     * @param directorioError ubicacion de errores
     * @param folio numero del comprobante
     * @param addenda texto de la addenda
     * @param type version del CFDi
     * @return respuesta del pac
     */
    public static RespuestaPac timbra(boolean produccion, String id, String token, String rfc, String correo, String xml, String refId, String certificateNumber, String directorio, String directorioError, String folio, String addenda, String type) {
        // Returned as is when the request cannot be sent or an exception is caught, so setExito is
        // never called on those paths and the caller gets an object the PAC response never
        // touched.
        RespuestaPac res = new RespuestaPac();
        try {
            Timbrar tim = new Timbrar();
            // The PAC receives the CFDI as Base64 of its UTF-8 bytes, so "ñ" becomes the bytes C3
            // B1 and then "w7E=".
            String xml64 = DatatypeConverter.printBase64Binary(xml.getBytes("UTF-8"));
            // Es necesario para conectar al servidor
            Factura.getValidaExepcionCertificado();
            //Mandamos a timbrar el XML en memoria
           HttpURLConnection conec = tim.timbra(id, token, rfc,correo, refId, certificateNumber, xml64, produccion?PropiedadPac.URL_TIMBRAR_PRODUCCION.getValor():PropiedadPac.URL_TIMBRAR_PRUEBAS.getValor(), type);
            // A null connection means the request failed before a connection was opened and was
            // already logged, so nothing is saved and no result is set.
            if (conec != null) {
                int responseCode = conec.getResponseCode();
                res.setCodeRespuesta(responseCode);
                //Un codigo 2xx indica que la peticion fue exitosa
                if (responseCode < 300 && responseCode >= 200) {
                    // The stamped CFDI comes back Base64 encoded in the "content" field and is
                    // decoded as UTF-8, the same charset used to send it.
                    String decoded = new String(DatatypeConverter.parseBase64Binary(tim.obtenerTimbrado(conec)), "UTF-8");
                    // No hay error, guardamos el cfdi timbrado
                    Archivo.guarda(Factura.agregaAddenda(decoded, Factura.creaAddendaComentario(addenda)), directorio, folio + ".xml");
                    res.setExito(true);
                    res.setMensaje("Factura timbrada");
                } else {
                    //Ocurio un problema. Probablemente Algo mal formado?
                    RespuestaPac error = tim.obtenerError(conec);
                    res.setExito(false);
                    res.setMensaje(error.getMensaje());
                    // The unstamped input goes to the error directory under the same name a
                    // successful stamp would have used.
                    Archivo.guarda(xml, directorioError, folio + ".xml");
                }
            }
        } catch (IOException ex) {
            // This also covers failures from getResponseCode and from reading the response, which
            // happen after the request is sent.
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage() + " Entrada Exception", PropiedadRegistro.ERROR);
        } catch (IllegalArgumentException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage() + " Argumento invalido", PropiedadRegistro.ERROR);
        }
        return res;
    }

    /**
     * Cancela un timbrado
     *
     * @param id     id interno
     * @param token   token del pac
     * @param rfc id del pac in
     * @param uuid   uuid del comprobante
     * @param nCertificado numero del certificado
     * @param directorio ubicacion de xml timbrados
     * @param folio numero del comprobante
     * @param rfcReceptor rfc del receptor de la factura
     * @param totalCfdi total del CFDi
     * @param motivoCancelacion motivo de la cancelacion
     * @param uuidRelacion uuid relacionado
     * @param versionCfdi version del CFDI
     * @return RespuestaPac respuesta del webservice
     */
    public static RespuestaPac cancela(String id, String token, String rfc, String uuid, String nCertificado, String directorio, String folio, String rfcReceptor, String totalCfdi, String motivoCancelacion, String uuidRelacion, String versionCfdi) {

        RespuestaPac res = new RespuestaPac();
        Timbrar tim = new Timbrar();

        try {
            // Es necesario para conectar al servidor
            Factura.getValidaExepcionCertificado();
            // Only the exact string "3.3" selects the 3.3 endpoint, and any other value, including
            // "4.0", uses the 4.0 one. Both are production URLs, and versionCfdi must not be null.
            String urlCancela =  (versionCfdi.equals("3.3"))?PropiedadPac.URL_CANCELAR_33_PRODUCCION.getValor():
                                                             PropiedadPac.URL_CANCELAR_40_PRODUCCION.getValor();
            HttpURLConnection con = tim.cancelarTimbrado(uuid, id, token, rfc, nCertificado,urlCancela, rfcReceptor,totalCfdi, motivoCancelacion, uuidRelacion);

            if (con != null) {
                int responseCode = con.getResponseCode();
                res.setCodeRespuesta(responseCode);

                if (responseCode < 300 && responseCode >= 200) {
                    String decoded = new String(DatatypeConverter.parseBase64Binary(tim.obtenerAcuseCancelacion(con)), "UTF-8");
                    // The leading underscore keeps the acknowledgement from overwriting the
                    // stamped file when both share a directory, so folio "123" gives "_123.xml".
                    Archivo.guarda(decoded, directorio, "_" + folio + ".xml");
                    res.setExito(true);
                    res.setMensaje("Factura cancelada");
                } else {
                    //Ocurio un problema. Probablemente Algo mal formado?
                    RespuestaPac error = tim.obtenerError(con);
                    res.setMensaje(error.getMensaje());
                    res.setExito(false);
                    // A failed cancellation is only logged, and unlike stamping no file is
                    // written.
                    Registro.escribe(Registro.getClase(), Registro.getMetodo(), res.getMensaje(), PropiedadRegistro.ERROR);
                }
            }
        } catch (IOException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return res;
    }
}
