package com.talritec.studio

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * El arranque bajo Robolectric: abre MainActivity con el intent del lanzador, o con el enlace que
 * trae -Denlace=..., y escribe la dirección que cargó la WebView. No entra en la corrida de tests:
 * se pide con -Dtest=Arranque (README).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val direccion = System.getProperty("enlace")
        val intento = if (direccion.isNullOrEmpty()) lanzador() else enlace(direccion)
        println(cargada(lanzar(intento).get()))
    }
}
