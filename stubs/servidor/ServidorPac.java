/*
 * Sustituto (stand-in) del servicio web del PAC, cuyos servidores no se alcanzan desde aqui.
 * Timbra y cancela en memoria los comprobantes que le manda Timbrar; no es parte de la biblioteca.
 * Uso: java -cp 'target/classes:target/dependency/*' servidor.ServidorPac [puerto, 8089]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServidorPac {

    private static final String TFD = "http://www.sat.gob.mx/TimbreFiscalDigital";
    private static final String CERTIFICADO_SAT = "00001000000000000000";
    private static final Pattern CANCELA = Pattern.compile("/api/v[12]/documents/([^/]+)/cancel");

    /** uuid timbrado y aun no cancelado, con el rfc de su emisor */
    private static final Map<String, String> timbrados = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/api/v2/documents/stamp", ServidorPac::timbra);
        servidor.createContext("/api/", ServidorPac::cancela);
        servidor.start();
        System.out.println("PAC sustituto escuchando en http://localhost:" + puerto);
    }

    /**
     * POST /api/v2/documents/stamp: agrega el TimbreFiscalDigital al CFDI recibido
     */
    private static void timbra(HttpExchange intercambio) throws IOException {
        JSONObject peticion = new JSONObject(lee(intercambio));
        byte[] xml = Base64.getDecoder().decode(peticion.getJSONObject("document").getString("content"));
        Document cfdi;
        try {
            cfdi = constructor().parse(new ByteArrayInputStream(xml));
        } catch (SAXException ex) {
            responde(intercambio, 400, error(400, "El CFDI no es un XML valido", "schema_validation",
                    new JSONObject().put("message", ex.getMessage())));
            return;
        }
        Element comprobante = cfdi.getDocumentElement();
        NodeList complementos = comprobante.getElementsByTagNameNS(comprobante.getNamespaceURI(), "Complemento");
        Element complemento = (Element) complementos.item(0);
        if (complemento == null) {
            complemento = cfdi.createElementNS(comprobante.getNamespaceURI(), "cfdi:Complemento");
            comprobante.appendChild(complemento);
        }
        String uuid = UUID.randomUUID().toString().toUpperCase();
        // This timbre sets only Version, UUID, FechaTimbrado and a fixed NoCertificadoSAT. The SAT
        // TimbreFiscalDigital 1.1 schema also requires RfcProvCertif, SelloCFD and SelloSAT, so
        // the XML returned here carries no seals.
        Element timbre = cfdi.createElementNS(TFD, "tfd:TimbreFiscalDigital");
        timbre.setAttribute("Version", "1.1");
        timbre.setAttribute("UUID", uuid);
        timbre.setAttribute("FechaTimbrado", ahora());
        timbre.setAttribute("NoCertificadoSAT", CERTIFICADO_SAT);
        complemento.appendChild(timbre);
        timbrados.put(uuid, peticion.getJSONObject("issuer").getString("rfc"));
        responde(intercambio, 200, new JSONObject().put("uuid", uuid).put("content", base64(cfdi)));
    }

    /**
     * PUT /api/v1|v2/documents/{uuid}/cancel: cancela un uuid timbrado aqui y devuelve su acuse
     */
    private static void cancela(HttpExchange intercambio) throws IOException {
        JSONObject peticion = new JSONObject(lee(intercambio));
        Matcher ruta = CANCELA.matcher(intercambio.getRequestURI().getPath());
        String uuid = ruta.matches() ? ruta.group(1) : "";
        String rfc = timbrados.remove(uuid);
        if (rfc == null) {
            responde(intercambio, 404, error(404, "No se encontro el comprobante", "content_validation",
                    new JSONObject().put("sat_error_code", "205").put("field", "uuid")
                            .put("sat_error_message", "UUID no existe o ya fue cancelado: " + uuid)));
            return;
        }
        Document acuse = constructor().newDocument();
        Element raiz = acuse.createElement("Acuse");
        raiz.setAttribute("Fecha", ahora());
        raiz.setAttribute("RfcEmisor", rfc);
        raiz.setAttribute("RfcReceptor", peticion.getJSONObject("document").getString("rfc_receptor"));
        Element folio = acuse.createElement("Folios");
        folio.setAttribute("UUID", uuid);
        folio.setAttribute("EstatusUUID", "201");
        folio.setAttribute("Motivo", peticion.getJSONObject("document").getString("motive"));
        raiz.appendChild(folio);
        acuse.appendChild(raiz);
        responde(intercambio, 200, new JSONObject().put("acknowledgement", base64(acuse)));
    }

    private static JSONObject error(int codigo, String mensaje, String etapa, JSONObject detalle) {
        return new JSONObject().put("code", codigo).put("message", mensaje).put("stage", etapa)
                .put("comp_error_details", new JSONArray().put(detalle));
    }

    private static DocumentBuilder constructor() throws IOException {
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setNamespaceAware(true);
            return fabrica.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }

    private static String base64(Document documento) throws IOException {
        StringWriter texto = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(texto));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
        return Base64.getEncoder().encodeToString(texto.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String ahora() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String lee(HttpExchange intercambio) throws IOException {
        return new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void responde(HttpExchange intercambio, int codigo, JSONObject cuerpo) throws IOException {
        byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        intercambio.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(bytes);
        }
    }
}
