/*
 * Runs Pac.timbra and Pac.cancela end to end against ServidorPac, which is started once on a free
 * local port; its URL is put in the pac.servidor system property before each test. Each test gets
 * new timbrados and errores directories under a TemporaryFolder and checks both the RespuestaPac
 * and the files written there. The server keeps its stamped uuids in memory across tests, so the
 * cancel test stamps first and reads the uuid back from the saved file.
 */
package dorlaza.timbrado.pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorlaza.timbrado.util.RespuestaPac;
import servidor.ServidorPac;

/*
 * Timbra y cancela contra el sustituto del servicio del PAC de stubs/
 */
public class PacTest {

    /**
     * Has no cfdi:Complemento, so the server must create one. The 80-character prefix used in the
     * rejection test ends inside the xmlns:cfdi value, which makes it malformed XML.
     */
    private static final String CFDI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Total=\"116.00\">"
            + "<cfdi:Emisor Rfc=\"EKU9003173C9\"/></cfdi:Comprobante>";

    /** RFC con Ñ, que debe llegar al PAC en UTF-8 */
    private static final String RFC = "CAÑ0101011A1";
    /**
     * Also carries an Ñ. The acuse must show it unchanged next to RFC, because the server takes
     * RfcEmisor from the rfc it kept at stamping and RfcReceptor from the cancel request.
     */
    private static final String RFC_RECEPTOR = "MUÑJ800101AB1";

    private static String servidorPac;

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private File directorio;
    private File directorioError;

    @BeforeClass
    public static void iniciaServidor() throws IOException {
        int puerto = puertoLibre();
        ServidorPac.main(new String[]{String.valueOf(puerto)});
        servidorPac = "http://localhost:" + puerto;
    }

    @Before
    public void preparaDirectorios() {
        // Set again before every test because timbraSinServidorNoLanza replaces it with a port
        // that nobody listens on.
        System.setProperty("pac.servidor", servidorPac);
        directorio = new File(carpeta.getRoot(), "timbrados");
        directorioError = new File(carpeta.getRoot(), "errores");
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed on return, so nothing
     * listens there afterwards.
     */
    static int puertoLibre() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The folio names the saved file: "F1" gives F1.xml under timbrados on success, or under
     * errores on rejection.
     */
    private RespuestaPac timbra(String xml, String folio, String addenda) {
        return Pac.timbra(false, "id", "token", RFC, "correo@ejemplo.com", xml, "ref", "30001000000500003416",
                directorio.getPath(), directorioError.getPath(), folio, addenda, "4.0");
    }

    private RespuestaPac cancela(String uuid) {
        // Folio "F1" makes the acuse file _F1.xml. The uuid of the related invoice is left empty.
        return Pac.cancela("id", "token", RFC, uuid, "30001000000500003416", directorio.getPath(), "F1",
                RFC_RECEPTOR, "116.00", "02", "", "4.0");
    }

    private String lee(File directorio, String nombre) throws IOException {
        return Files.readString(new File(directorio, nombre).toPath());
    }

    @Test
    public void timbraGuardaElCfdiConTimbreYAddenda() throws IOException {
        RespuestaPac res = timbra(CFDI, "F1", "texto");
        assertTrue(res.isExito());
        assertEquals(200, res.getCodeRespuesta());
        assertEquals("Factura timbrada", res.getMensaje());
        String timbrado = lee(directorio, "F1.xml");
        assertTrue(timbrado.contains("<tfd:TimbreFiscalDigital"));
        // The expected tail is what Factura.creaAddendaComentario and then agregaAddenda give for
        // "texto". It also shows that the Addenda comes after the Complemento the server appended.
        assertTrue(timbrado.endsWith("</cfdi:Complemento><cfdi:Addenda><!--texto--></cfdi:Addenda></cfdi:Comprobante>"));

        // An empty addenda leaves no cfdi:Addenda element at all.
        assertTrue(timbra(CFDI, "F2", "").isExito());
        assertFalse(lee(directorio, "F2.xml").contains("cfdi:Addenda"));
    }

    @Test
    public void timbraRechazadoGuardaLaEntradaEnErrores() throws IOException {
        String malo = CFDI.substring(0, 80);
        RespuestaPac res = timbra(malo, "F1", "texto");
        assertFalse(res.isExito());
        assertEquals(400, res.getCodeRespuesta());
        // The first line holds the HTTP code. The second line must carry the server's
        // schema_validation detail.
        assertTrue(res.getMensaje().startsWith("Código: 400. "));
        assertFalse(res.getMensaje().split("\n")[1].isBlank());
        // The rejected input is kept byte for byte under the folio name in errores, and nothing is
        // written to timbrados.
        assertEquals(malo, lee(directorioError, "F1.xml"));
        assertFalse(new File(directorio, "F1.xml").exists());
    }

    @Test
    public void cancelaGuardaElAcuse() throws IOException {
        timbra(CFDI, "F1", "");
        // The server makes a random uuid, so the test reads it from the TimbreFiscalDigital in the
        // saved file.
        Matcher uuid = Pattern.compile("UUID=\"([^\"]+)\"").matcher(lee(directorio, "F1.xml"));
        assertTrue(uuid.find());
        RespuestaPac res = cancela(uuid.group(1));
        assertTrue(res.isExito());
        assertEquals("Factura cancelada", res.getMensaje());
        String acuse = lee(directorio, "_F1.xml");
        assertTrue(acuse.contains("UUID=\"" + uuid.group(1) + "\""));
        assertTrue(acuse.contains("RfcEmisor=\"" + RFC + "\" RfcReceptor=\"" + RFC_RECEPTOR + "\""));
    }

    @Test
    public void cancelaRechazadoNoGuardaArchivo() {
        // The server has never stamped this uuid, so it answers 404 with a content_validation
        // detail. The message then holds "(205) uuid: …" in the same form TimbrarTest checks.
        RespuestaPac res = cancela("00000000-0000-0000-0000-000000000000");
        assertFalse(res.isExito());
        assertEquals(404, res.getCodeRespuesta());
        assertTrue(res.getMensaje().startsWith("Código: 404. "));
        assertTrue(res.getMensaje().contains(") uuid: "));
        assertFalse(new File(directorio, "_F1.xml").exists());
    }

    @Test
    public void timbraSinServidorNoLanza() throws IOException {
        // With nothing listening, timbra must return exito false and code 0 instead of throwing.
        System.setProperty("pac.servidor", "http://localhost:" + puertoLibre());
        RespuestaPac res = timbra(CFDI, "F1", "");
        assertFalse(res.isExito());
        assertEquals(0, res.getCodeRespuesta());
    }
}
