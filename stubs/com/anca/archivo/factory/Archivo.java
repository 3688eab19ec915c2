/*
 * Sustituto (stand-in) de la biblioteca externa com.anca, que ningun registro sirve.
 * Solo tiene lo que llama este proyecto; no es parte de la biblioteca de timbrado.
 */
package com.anca.archivo.factory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Guarda archivos de texto.
 */
public class Archivo {

    /**
     * Guarda el contenido en UTF-8, crea el directorio si falta y reemplaza el archivo existente
     * @param contenido texto a guardar
     * @param directorio ubicacion del archivo
     * @param nombre nombre del archivo
     * @throws IOException si no se puede escribir
     */
    public static void guarda(String contenido, String directorio, String nombre) throws IOException {
        Files.createDirectories(Path.of(directorio));
        Files.writeString(Path.of(directorio, nombre), contenido, StandardCharsets.UTF_8);
    }
}
