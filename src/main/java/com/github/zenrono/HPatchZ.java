/*
 * Loads a native library by name through System.loadLibrary, adding nothing else.
 */
package com.github.zenrono;

public class HPatchZ{

    public static void loadLibrary(String libName){
        System.loadLibrary(libName);
    }
}
