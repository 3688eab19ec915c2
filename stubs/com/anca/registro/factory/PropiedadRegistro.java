/*
 * Sustituto (stand-in) de la biblioteca externa com.anca, que ningun registro sirve.
 * Solo tiene lo que llama este proyecto; no es parte de la biblioteca de timbrado.
 */
package com.anca.registro.factory;

/**
 * Niveles del registro.
 */
public enum PropiedadRegistro {
    ERROR
}
