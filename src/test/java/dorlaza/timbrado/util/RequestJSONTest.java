/*
 * Checks the JSON bodies RequestJSON builds for stamping, cancelling and status requests. Each
 * body is parsed and compared with JSONObject.similar, so key order and spacing don't matter, and
 * a mismatch reports the actual JSON as the failure message.
 */
package dorlaza.timbrado.util;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/*
 * Cuerpos que Timbrar manda al PAC
 */
public class RequestJSONTest {

    private static void assertJson(String esperado, String cuerpo) {
        JSONObject json = new JSONObject(cuerpo);
        assertTrue(json.toString(), new JSONObject(esperado).similar(json));
    }

    @Test
    public void cuerposDeTimbradoCancelacionYEstatus() {
        // The content is sent exactly as passed. section, format and template come out fixed as
        // all, xml and letter, and the last argument becomes type.
        RequestJSON timbrado = new RequestJSON("id", "token", "EKU9003173C9", "correo", "ref", "cert", "eG1s", "4.0");
        assertJson("{\"credentials\": {\"id\": \"id\", \"token\": \"token\"}, \"issuer\": {\"rfc\": \"EKU9003173C9\"},"
                + " \"document\": {\"ref-id\": \"ref\", \"certificate-number\": \"cert\", \"section\": \"all\", \"format\": \"xml\","
                + " \"template\": \"letter\", \"type\": \"4.0\", \"content\": \"eG1s\"}}", timbrado.toString());

        // The four-argument constructor builds the cancel request, and the setters fill its
        // document fields. setUuidRelacion is written as replacement-folio.
        RequestJSON cancelacion = new RequestJSON("id", "token", "EKU9003173C9", "cert");
        cancelacion.setRfcReceptor("XAXX010101000");
        cancelacion.setTotalCfdi("116.00");
        cancelacion.setMotivoCancelacion("02");
        cancelacion.setUuidRelacion("U2");
        assertJson("{\"document\": {\"certificate-number\": \"cert\", \"rfc_receptor\": \"XAXX010101000\", \"total_cfdi\": \"116.00\","
                + " \"motive\": \"02\", \"replacement-folio\": \"U2\"}, \"credentials\": {\"id\": \"id\", \"token\": \"token\"},"
                + " \"issuer\": {\"rfc\": \"EKU9003173C9\"}}", cancelacion.toStringCancela());

        // The status body of the stamping request carries only the credentials.
        assertJson("{\"credentials\": {\"id\": \"id\", \"token\": \"token\"}}", timbrado.toStringStatus());
    }
}
