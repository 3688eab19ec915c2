import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import dorlaza.timbrado.pac.Pac;
import dorlaza.timbrado.util.RespuestaPac;

/*
 * Ejemplo de quien usa la biblioteca: timbra o cancela un comprobante desde la linea de comandos.
 *   timbra <archivo.xml> <folio> [addenda]
 *   cancela <uuid> <folio> [version]
 */
public class Ejemplo {

    // Credenciales y datos de ejemplo
    private static final String ID = "1234";
    private static final String TOKEN = "token-de-ejemplo";
    private static final String RFC = "EKU9003173C9";
    private static final String CERTIFICADO = "30001000000500003416";

    public static void main(String[] args) throws Exception {
        RespuestaPac res;
        if (args[0].equals("timbra")) {
            String xml = Files.readString(Path.of(args[1]), StandardCharsets.UTF_8);
            res = Pac.timbra(false, ID, TOKEN, RFC, "correo@ejemplo.com", xml, args[2], CERTIFICADO,
                    "timbrados", "errores", args[2], args.length > 3 ? args[3] : "", "4.0");
        } else {
            res = Pac.cancela(ID, TOKEN, RFC, args[1], CERTIFICADO, "timbrados", args[2], "XAXX010101000",
                    "116.00", "02", "", args.length > 3 ? args[3] : "4.0");
        }
        System.out.println("exito: " + res.isExito());
        System.out.println("codigo: " + res.getCodeRespuesta());
        System.out.println("mensaje: " + res.getMensaje());
    }
}
