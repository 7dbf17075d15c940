/*
 * A Tab that also holds one value of any type, which is null until setEnumerator is called. The
 * tests read it to tell tabs apart.
 */
package jalralio.sutil.fx.control;

import javafx.scene.control.Tab;

/**
 * Tab que lleva consigo el enumerador que representa.
 */
public class TabEnumerator<T> extends Tab {

    T                               enumerator;

    public TabEnumerator(String texto) {
        super(texto);
    }

    public T getEnumerator() {
        return enumerator;
    }

    public void setEnumerator(T enumerator) {
        this.enumerator = enumerator;
    }
}
