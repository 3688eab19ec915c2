/*
 * Sustituto (stand-in) de la biblioteca externa com.anca, que ningun registro sirve.
 * Solo tiene lo que llama este proyecto; no es parte de la biblioteca de timbrado.
 */
package com.anca.registro.factory;

/**
 * Escribe el registro en la salida de errores.
 */
public class Registro {

    /**
     * Escribe una linea con el nivel, clase.metodo y el mensaje
     * @param clase clase donde ocurrio
     * @param metodo metodo donde ocurrio
     * @param mensaje texto a registrar
     * @param nivel nivel del registro
     */
    public static void escribe(String clase, String metodo, String mensaje, PropiedadRegistro nivel) {
        System.err.println(nivel + " " + clase + "." + metodo + ": " + mensaje);
    }

    /**
     * @return clase de quien llama
     */
    public static String getClase() {
        return llamador().getClassName();
    }

    /**
     * @return metodo de quien llama
     */
    public static String getMetodo() {
        return llamador().getMethodName();
    }

    /**
     * @return marco de quien llamo a getClase o getMetodo
     */
    private static StackWalker.StackFrame llamador() {
        return StackWalker.getInstance().walk(marcos -> marcos.skip(2).findFirst()).get();
    }
}
