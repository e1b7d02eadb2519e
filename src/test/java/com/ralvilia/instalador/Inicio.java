package com.ralvilia.instalador;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O inicio do app sob o Robolectric (mvn test -Dtest=Inicio -Dip=...): faz o papel do celular,
 * com o Wi-Fi em -Dip (127.0.0.1 se nao vier), e do usuario, que toca no primeiro projetor da lista.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void abrir() throws Exception {
        MainActivity tela = InstaladorTest.abrir(System.getProperty("ip", "127.0.0.1"), System.out);
        for (int i = 1; i < tela.conteudo.getChildCount(); i++) {
            System.out.println("Projetor encontrado: " + ((android.widget.Button) tela.conteudo.getChildAt(i)).getText());
        }
        if (tela.conteudo.getChildCount() > 1) InstaladorTest.tocar(tela, System.out);
    }
}
