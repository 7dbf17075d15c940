/*
 * Shows start and end date pickers and a generate button in one row. Every change to either picker
 * stores the current range under the current tab, and setDates reads that range back when the tab
 * changes. While a mode ChoiceBox is attached, each change also offers HORAS only when start and
 * end are the same day. The button only toggles the property passed to setGenerar.
 */
package jalralio.sutil.fx.control;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;

import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Rango de fechas de una gráfica con su botón para generarla.
 * Cada tab guarda su propio rango; mientras el rango es de un solo día,
 * el selector de modos ofrece las horas.
 */
public class ChartDatePicker extends HBox {

    /**
     * The initial range runs from the first day of the current month to today.
     */
    DatePicker                      pickerInicio = new DatePicker(LocalDate.now().withDayOfMonth(1));
    DatePicker                      pickerFin = new DatePicker(LocalDate.now());
    Button                          botonGenerar = new Button("Generar");
    ChoiceBox<Modo>                 choiceSelector;
    Tab                             tab;
    // Tab actual; null hasta el primer cambio de tab.

    HashMap<Tab, LocalDate[]>       fechas = new HashMap<>();
    // Rango de cada tab (la clave null guarda el rango inicial).

    public ChartDatePicker() {
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        pickerInicio.setPrefWidth(130);
        pickerFin.setPrefWidth(130);
        getChildren().addAll(new Label("Del"), pickerInicio, new Label("al"), pickerFin, botonGenerar);
        pickerInicio.valueProperty().addListener((ov, a, b) -> cambioFechas());
        pickerFin.valueProperty().addListener((ov, a, b) -> cambioFechas());
        // Runs while tab is still null, so the initial range is stored under the null key that
        // setDates falls back to.
        cambioFechas();
    }

    private void cambioFechas() {
        fechas.put(tab, new LocalDate[]{getFechaInicial(), getFechaFinal()});
        ofrecerHoras();
    }

    private void ofrecerHoras() {
        if (choiceSelector == null) {
            return;
        }
        boolean unDia = getFechaInicial().isEqual(getFechaFinal());
        if (unDia && !choiceSelector.getItems().contains(Modo.HORAS)) {
            choiceSelector.getItems().add(Modo.HORAS);
        } else if (!unDia && choiceSelector.getItems().contains(Modo.HORAS)) {
            // Moves the selection off HORAS before removing it, so the box never keeps a selected
            // item it no longer lists.
            if (choiceSelector.getSelectionModel().getSelectedItem() == Modo.HORAS) {
                choiceSelector.getSelectionModel().selectFirst();
            }
            choiceSelector.getItems().remove(Modo.HORAS);
        }
    }

    public DatePicker getPickerInicio() {
        return pickerInicio;
    }

    public DatePicker getPickerFin() {
        return pickerFin;
    }

    public void setChoiceSelector(ChoiceBox<Modo> choiceSelector) {
        this.choiceSelector = choiceSelector;
        ofrecerHoras();
    }

    /**
     * El botón invierte la propiedad para pedir una nueva gráfica.
     */
    public void setGenerar(SimpleBooleanProperty generar) {
        // Each click flips the value, so a listener sees a change on every press.
        botonGenerar.setOnAction(event -> generar.set(!generar.get()));
    }

    /**
     * Pasa al rango del tab (o al inicial, si el tab no tiene uno propio).
     */
    public void setDates(TabEnumerator<?> tab) {
        // Set before the pickers change, so their listeners (one per picker) store the range under
        // the new tab. The mixed range saved after only the start changes is replaced when the end
        // is set.
        this.tab = tab;
        LocalDate[] rango = fechas.getOrDefault(tab, fechas.get(null));
        if (rango != null) {
            pickerInicio.setValue(rango[0]);
            pickerFin.setValue(rango[1]);
        }
    }

    public LocalDate getFechaInicial() {
        return pickerInicio.getValue();
    }

    public LocalDate getFechaFinal() {
        return pickerFin.getValue();
    }
}
