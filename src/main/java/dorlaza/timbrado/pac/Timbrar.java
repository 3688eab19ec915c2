package dorlaza.timbrado.pac;

import com.anca.registro.factory.PropiedadRegistro;
import com.anca.registro.factory.Registro;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaza.timbrado.util.RequestJSON;
import dorlaza.timbrado.util.RespuestaPac;

/*
 * Esta clase se conecta al servidor del pac y se encarga de timbrar o cancelar comprobantes
 */
public class Timbrar {
    
    /**
     * Conecta y envia la solicitud de timbrado al servidor
     * @param id id del pac
     * @param token token del pac
     * @param rfc rfc del pac
     * @param correo correo del pac
     * @param refId id interno para futuras referencias o manipulaciones
     * @param certificateNumber numero de certificado usado en el CFDi
     * @param xml cadena de texto con el CFDi
     * @param urlStamp Url a consumir
     * @param type version del CFDi
     * @return respuest HttpURLConnection 
     */
    public HttpURLConnection timbra(String id, String token,String rfc, String correo, String refId, String certificateNumber, String xml,String urlStamp, String type) {
        // This stays null only if the failure happens before openConnection. A failure while
        // writing the body still returns the opened connection, and the caller then meets the
        // error on getResponseCode.
        HttpURLConnection connection = null;
        try {
            RequestJSON request = new RequestJSON(id, token,rfc, correo, refId, certificateNumber, xml, type);
            // Parsing the generated text rejects malformed JSON before any connection is opened.
            JSONObject cadjson = new JSONObject(request.toString());
            URL url = new URL(urlStamp);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Output must be enabled and the method set before getOutputStream is called, or the
            // body cannot be sent as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod("POST");
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            // The body goes in UTF-8, as its Content-Type says, so an RFC with Ñ arrives whole.
            dataOutputStream.write(cadjson.toString().getBytes("UTF-8"));
            dataOutputStream.flush();
            // Closing the stream completes the body, and the caller later reads the response
            // through this same connection.
            dataOutputStream.close();
        } catch (ProtocolException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (MalformedURLException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (IOException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return connection;
    }
    
    /**
     * Se conecta al servicio y cancela un comprobante
     * @param uuid uuid del comprobante
     * @param id id del pac
     * @param token token del pac
     * @param rfc rfc del pac
     * @param nCertificado numero del certificado
     * @param urlCancelar url a consumir (produccion o pruebas)
     * @param rfcReceptor rfcReceptor rfc del receptor de la factura
     * @param totalCfdi total del CFDi
     * @param motivoCancelacion motivo de la cancelacion
     * @param uuidRelacion uuid relacionado
     * @return respuesta HttpURLConnection
     */
    public HttpURLConnection cancelarTimbrado(String uuid, String id, String token,String rfc, String nCertificado,String urlCancelar, String rfcReceptor, String totalCfdi, String motivoCancelacion, String uuidRelacion) {
        HttpURLConnection connection = null;
        try {
            // The cancellation body comes from toStringCancela and carries the receiver, total,
            // reason and related UUID set below.
            RequestJSON request = new RequestJSON(id, token,rfc,nCertificado);
            request.setRfcReceptor(rfcReceptor);
            request.setTotalCfdi(totalCfdi);
            request.setMotivoCancelacion(motivoCancelacion);
            request.setUuidRelacion(uuidRelacion);
            JSONObject cadjson = new JSONObject(request.toStringCancela());
            // urlCancelar must end in "/", so a base ".../cfdi/" and uuid "abc" give
            // ".../cfdi/abc/cancel".
            URL url = new URL(urlCancelar + uuid+"/cancel");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Cancellation uses PUT on the document's own path, unlike the POST used to stamp.
            connection.setRequestMethod("PUT");
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(cadjson.toString().getBytes("UTF-8"));
            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (ProtocolException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (MalformedURLException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (IOException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return connection;
    }
    
    /**
     * Procesa la respuesta del servidor cuando se solicita un timbrado
     * @param connection conexion a la url del webservice
     * @return valor del campo content de la respuesta
     */
    public String obtenerTimbrado(HttpURLConnection connection) {
        // This stays "" when the body cannot be read or has no "content" field.
        String timbrado = "";

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder respuesta = new StringBuilder();
            String newLine;
            while ((newLine = bufferedReader.readLine()) != null) {
                // Lines are joined without separators, which does not matter for JSON whose value
                // is one Base64 string.
                respuesta.append(newLine);
            }
            bufferedReader.close();
            JSONObject json = new JSONObject(respuesta.toString());
            // "content" must be a JSON string, because any other type fails the cast with a
            // ClassCastException that is not caught here.
            timbrado = (String) json.get("content");
        } catch (IOException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return timbrado;
    }

    /**
     * Procesa la respuesta del servidor cuando se solicita una cancelacion
     * @param connection conexion a la url del webservice
     * @return valor del campo acknowledgement de la respuesta
     */
     public String obtenerAcuseCancelacion(HttpURLConnection connection) {
        String acuse = "";

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder respuesta = new StringBuilder();
            String newLine;
            while ((newLine = bufferedReader.readLine()) != null) {
                respuesta.append(newLine);
            }
            bufferedReader.close();
            JSONObject json = new JSONObject(respuesta.toString());
            // "acknowledgement" must be a JSON string, because any other type fails the cast with
            // a ClassCastException that is not caught here.
            acuse = (String) json.get("acknowledgement");
        } catch (IOException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return acuse;
    }
     
    /**
     * Procesa la respuesta de cualquier servicio cuando existe algun problema.
     *      Puede ser un error de estructura de json o el servidor no responde
     * @param connection conexion a la url del webservice
     * @return RespuestaPac objeto con el mensaje del error
     */
    public RespuestaPac obtenerError(HttpURLConnection connection) {
        InputStream inputStream;
        RespuestaPac resPac = new RespuestaPac();
        // This message is kept when there is no error body or it cannot be parsed, so an
        // unreachable server and a malformed reply look the same to the caller.
        resPac.setMensaje("Servidor no encontrado");

        try {
            // getErrorStream is null when the server sent no error body, for example when the
            // connection itself failed.
            inputStream = connection.getErrorStream();
            if(inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder respuesta = new StringBuilder();
                String newLine;
                while ((newLine = bufferedReader.readLine()) != null) {
                    respuesta.append(newLine);
                }
                bufferedReader.close();
                String text = new String(respuesta.toString().getBytes(), "UTF-8"); 

                // comp_error_details, stage, code and message are all required, and if any is
                // missing the JSONException leaves the default message.
                JSONObject json = new JSONObject(text);
                JSONArray jsonErrores = json.getJSONArray("comp_error_details");
                String stage = json.getString("stage");

                // toString accepts the code whether it arrives as a number or as a string.
                String codigo = json.get("code").toString();
                String mensaje = json.getString("message");

                String errores = "";
                switch(stage) {
                    case "commercial_validation":
                        errores = procesaStageCommercialValidation(jsonErrores);
                        break;
                    case "content_validation":
                        errores = procesaStageContentValidation(jsonErrores);
                        break;
                    case "schema_validation":
                        errores = procesaStageSchemaValidation(jsonErrores);
                        break;
                    case "content_reading":
                        errores = procesaStageContentReading(jsonErrores);
                        break;
                    case "cert_validation":
                        errores = procesaStageCertValidation(jsonErrores);
                        break;
                    case "issuer_validation":
                        errores = procesaStageIssuerValidation(jsonErrores);
                        break;
                    default:
                        // An unknown stage logs the raw body, and errores stays empty while code
                        // and message are still reported.
                        Registro.escribe(Registro.getClase(), Registro.getMetodo(), respuesta.toString(), PropiedadRegistro.ERROR);
                        break;
                }

                // Code 400, message "Bad request" and one detail "x" give "Código: 400. Bad
                // request\nx \n".
                resPac.setMensaje("Código: " +codigo+". "+mensaje+"\n"+errores);
            }
        } catch (IOException | JSONException | NullPointerException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }
        return resPac;
    }

    /**
     * Comprueba si existe un error acorde a las validaciones comerciales
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error
     */
    private String procesaStageCommercialValidation(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                Object item = jsonErrores.get(i);
                if(item instanceof JSONObject) {
                    JSONObject e = jsonErrores.getJSONObject(i);

                    // Dotted names are literal keys, not paths. isNull is also true for a missing
                    // key, so "issuer.rfc" takes priority over "client_profile_token", and the
                    // whole object is the fallback.
                    if(!e.isNull("issuer.rfc")){
                        errores += e.getString("issuer.rfc")+" \n";
                    }
                    else if(!e.isNull("client_profile_token")){
                        errores += e.getString("client_profile_token")+" \n";
                    }
                    else{
                        errores += e.toString();
                    }
                }
                else {
                    // Non-object items are appended with no separator.
                    errores += jsonErrores.get(i).toString();
                }
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }

    /**
     * Comprueba si existe un error acorde a las validaciones de contenido
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error
     */
    private String procesaStageContentValidation(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                Object item = jsonErrores.get(i);
                if(item instanceof JSONObject) {
                        JSONObject e = jsonErrores.getJSONObject(i);
                        // Each object needs all three keys. A missing one throws, stops the loop
                        // and returns the entries built so far. Code "X1", field "Fecha" and
                        // message "invalido" give "(X1) Fecha: invalido \n".
                        errores += "("+e.getString("sat_error_code")+") "+e.getString("field")+": "+e.getString("sat_error_message")+" \n";
                }
                else if(item instanceof JSONArray) {
                    // Nested arrays are flattened one level only, and non-object entries inside
                    // them are skipped.
                    JSONArray sub = jsonErrores.getJSONArray(i);
                    for (int j = 0; j < sub.length(); j++) {
                        if(sub.get(j) instanceof JSONObject) {
                            JSONObject e = sub.getJSONObject(j);
                            errores += "("+e.getString("sat_error_code")+") "+e.getString("field")+": "+e.getString("sat_error_message")+" \n";
                        }
                    }
                }
                else {
                    errores += jsonErrores.get(i).toString();
                }
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }
    
    /**
     * Comprueba si existe un error acorde a las validaciones del esquema
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error
     */
    private String procesaStageSchemaValidation(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                Object item = jsonErrores.get(i);
                if(item instanceof JSONObject) {
                        JSONObject e = jsonErrores.getJSONObject(i);
                        // A missing "message" stops the loop and returns what was gathered so far.
                        errores += e.getString("message")+" \n";
                }
                else {
                    errores += jsonErrores.get(i).toString();
                }
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }

    /**
     * Procesa el mensaje cuando la lectura de contenido falla
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error
     */
    private String procesaStageContentReading(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                Object item = jsonErrores.get(i);
                if(item instanceof JSONObject) {
                        JSONObject e = jsonErrores.getJSONObject(i);
                        // A missing "body" stops the loop and returns what was gathered so far.
                        errores += e.getString("body")+" \n";
                }
                else {
                    errores += jsonErrores.get(i).toString();
                }
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }

    /**
     * Procesa el mensaje cuando la validacion del certificado falla
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error del certificado
     */
    private String procesaStageCertValidation(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                Object item = jsonErrores.get(i);
                if(item instanceof JSONObject) {
                        JSONObject e = jsonErrores.getJSONObject(i);
                        // "document.certificate-number" is read as one literal key, and if it is
                        // missing the loop stops with the entries gathered so far.
                        errores += e.getString("document.certificate-number")+" \n";
                }
                else {
                    errores += jsonErrores.get(i).toString();
                }
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }

    /**
     * Procesa el mensaje cuando la validacion del emisor falla
     * @param jsonErrores json con el mensaje de error
     * @return mensaje(s) de error del emisor
     */
    private String procesaStageIssuerValidation(JSONArray jsonErrores) {
        String errores = "";

        try {
            for (int i = 0; i < jsonErrores.length(); i++) {
                // Every entry, object or not, is appended as its JSON text with no separator.
                errores += jsonErrores.get(i).toString();
            }
        } catch (JSONException ex) {
            Registro.escribe(Registro.getClase(), Registro.getMetodo(), ex.getMessage(), PropiedadRegistro.ERROR);
        }

        return errores;
    }
}
