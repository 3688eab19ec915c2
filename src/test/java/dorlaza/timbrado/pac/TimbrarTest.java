/*
 * Passes canned PAC error bodies to Timbrar.obtenerError and checks the message built for each
 * error stage. The bodies come from a small HttpServer that answers every request with 400 and the
 * current value of the static field cuerpo. The server also records each request path in ruta, so
 * the version test can see which API path Pac.cancela called. Every test sets cuerpo before its
 * request, so the tests depend on one request at a time.
 */
package dorlaza.timbrado.pac;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Respuestas del PAC servidas por un servidor pequeño de la prueba
 */
public class TimbrarTest {

    private static HttpServer servidor;
    /**
     * Body of the next reply, set before each request.
     */
    private static String cuerpo;
    /**
     * Path of the last request received.
     */
    private static String ruta;

    @BeforeClass
    public static void iniciaServidor() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            ruta = intercambio.getRequestURI().getPath();
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            // Always 400, whatever the path or method.
            intercambio.sendResponseHeaders(400, bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        });
        servidor.start();
    }

    @AfterClass
    public static void detieneServidor() {
        servidor.stop(0);
    }

    private static String url() {
        return "http://localhost:" + servidor.getAddress().getPort();
    }

    /**
     * codigo goes into the JSON unquoted, so passing "\"400\"" sends the code as a string.
     */
    private String error(String codigo, String etapa, String detalles) throws IOException {
        return respuesta("{\"code\": " + codigo + ", \"message\": \"Error\", \"stage\": \"" + etapa + "\", \"comp_error_details\": " + detalles + "}");
    }

    private String respuesta(String cuerpo) throws IOException {
        TimbrarTest.cuerpo = cuerpo;
        HttpURLConnection conexion = (HttpURLConnection) new URL(url() + "/api/v2/documents/stamp").openConnection();
        // Sends the request and waits for the reply before obtenerError reads the connection.
        conexion.getResponseCode();
        return new Timbrar().obtenerError(conexion).getMensaje();
    }

    @Test
    public void obtenerErrorPorEtapa() throws IOException {
        // commercial_validation: issuer.rfc wins over client_profile_token in the first entry, so
        // "x" never appears. An entry with neither key is written as compact JSON with no trailing
        // space or newline.
        assertEquals("Código: 401. Error\nrfc \ntoken \n{\"otro\":1}",
                error("401", "commercial_validation", "[{\"issuer.rfc\": \"rfc\", \"client_profile_token\": \"x\"}, {\"client_profile_token\": \"token\"}, {\"otro\": 1}]"));
        // content_validation gives "(code) field: message" for each entry. The nested array is
        // walked as well, the number 3 adds nothing, and a string code still gives "Código: 400.".
        assertEquals("Código: 400. Error\n(X1) Fecha: invalida \n(X2) Total: mal \n",
                error("\"400\"", "content_validation", "[{\"sat_error_code\": \"X1\", \"field\": \"Fecha\", \"sat_error_message\": \"invalida\"},"
                        + " [{\"sat_error_code\": \"X2\", \"field\": \"Total\", \"sat_error_message\": \"mal\"}, 3]]"));
        // Each of these stages reads a single key: message, body and document.certificate-number.
        assertEquals("Código: 400. Error\nesquema \n", error("400", "schema_validation", "[{\"message\": \"esquema\"}]"));
        assertEquals("Código: 400. Error\nlectura \n", error("400", "content_reading", "[{\"body\": \"lectura\"}]"));
        assertEquals("Código: 400. Error\ncertificado \n", error("400", "cert_validation", "[{\"document.certificate-number\": \"certificado\"}]"));
        // issuer_validation writes every entry as it stands, with no separator: the object as
        // JSON, then the string "x".
        assertEquals("Código: 400. Error\n{\"rfc\":\"emisor\"}x", error("400", "issuer_validation", "[{\"rfc\": \"emisor\"}, \"x\"]"));
    }

    @Test
    public void obtenerErrorSinEtapaConocida() throws IOException {
        // An unknown stage gives only the header line, with no details.
        assertEquals("Código: 500. Error\n", error("500", "otra", "[{\"message\": \"no se lee\"}]"));
        // A body without a stage gives this fixed text instead of a header with the code.
        assertEquals("Servidor no encontrado", respuesta("{\"code\": 400, \"message\": \"Error\"}"));
    }

    @Test
    public void cancelaEligeLaVersion() {
        // Every cancel here gets 400 with "{}". Only the path the request reached is checked.
        System.setProperty("pac.servidor", url());
        cuerpo = "{}";
        Pac.cancela("id", "token", "EKU9003173C9", "U1", "cert", "timbrados", "F1", "XAXX010101000", "116.00", "02", "", "3.3");
        // Version "3.3" goes to the v1 path and "4.0" to v2, with the uuid as a path segment.
        assertEquals("/api/v1/documents/U1/cancel", ruta);
        Pac.cancela("id", "token", "EKU9003173C9", "U1", "cert", "timbrados", "F1", "XAXX010101000", "116.00", "02", "", "4.0");
        assertEquals("/api/v2/documents/U1/cancel", ruta);
    }
}
