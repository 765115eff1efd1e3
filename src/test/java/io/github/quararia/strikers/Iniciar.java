/*
 * Opens the manifest's launcher activity once under Robolectric and prints every shown text in
 * screen order to standard output. It asserts nothing and fails only if the activity cannot start.
 */
package io.github.quararia.strikers;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the manifest's launcher, opened in Robolectric, and the texts its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test public void iniciar() {
        Hospedeiro.prepararArmazenamento();
        Activity tela = Robolectric.buildActivity(SetupActivity.class).setup().get();
        for (String t : Hospedeiro.textos(tela.getWindow().getDecorView())) System.out.println(t);
    }
}
