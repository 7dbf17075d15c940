/*
 * Chart and table tests driven through Programa. Each test starts on the chart view with the same
 * eight rows: six credit rows summing to 1550 and two payments of 70 and 30. It then searches and
 * inspects the chart series, the table rows, the Modo and Grafica selectors, the settings menu and
 * the clear action. grafica() and tabla() turn the chart and table into strings, so a single
 * assertEquals checks names, periods and amounts at once. modo() and esperarBusqueda() wait for
 * the work that a selection change sets off.
 */
package jalralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.stream.Collectors;

import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jalralio.sutil.fx.control.Menu;
import jalralio.sutil.fx.control.TabEnumerator;
import jalralio.sutil.fx.interfaces.TableViewData;
import jalralio.sutil.fx.util.Enumerators.CreditoProveedor;
import jalralio.sutil.fx.util.Enumerators.Grafica;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * La gráfica y la tabla tras buscar, los modos, el tipo de gráfica, el menú y limpiar.
 */
class GraficaTest {

    /**
     * Bounds of a full-year search; every inserted row falls between them.
     */
    static final LocalDate ENERO = LocalDate.of(2026, 1, 1), DICIEMBRE = LocalDate.of(2026, 12, 31);

    @BeforeAll
    static void iniciar() throws Exception {
        Programa.iniciar();
    }

    @BeforeEach
    void datos() throws Exception {
        // Returns to the chart view before clearing, so no test starts with the table left showing
        // by an earlier one.
        Programa.fx(() -> Programa.interfaz().selectChart());
        Programa.vaciar();
        Programa.mensajes.clear();
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-01-05 10:00:00", 100);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-01-07 11:00:00", 50);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-01-12 09:00:00", 200);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-02-20 12:00:00", 300);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-04-15 08:00:00", 400);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-07-01 10:00:00", 500);
        ArranqueTest.insertar("abono_proveedor", "2026-01-05 15:00:00", 70);
        ArranqueTest.insertar("abono_proveedor", "2026-03-03 10:00:00", 30);
    }

    /**
     * Cada serie con sus puntos: "nombre[periodo=monto, ...]".
     */
    static String grafica() throws Exception {
        // Series are joined by spaces, so a chart with no series yields an empty string, which
        // limpiarVaciaCadaSeleccion relies on.
        return Programa.fx(() -> Programa.interfaz().getChart().getData().stream()
                .map(serie -> serie.getName() + serie.getData().stream().map(d -> d.getXValue() + "=" + d.getYValue()).collect(Collectors.toList()))
                .collect(Collectors.joining(" ")));
    }

    /**
     * Encabezados y filas de la tabla, tras mostrarla.
     */
    static String tabla() throws Exception {
        // Index 1 of the content TabPane is the table. A search made while the chart is showing
        // fills the table only once it is shown, so esperar lets that finish before the table is
        // read.
        Programa.fx(() -> Programa.interfaz().getTabPaneContenido().getSelectionModel().select(1));
        Programa.esperar();
        return Programa.fx(() -> {
            TableView<TableViewData> tabla = Programa.interfaz().getTable();
            // Each value goes through the interface's own pattern, so amounts read as "$ 100.00"
            // rather than raw doubles.
            return tabla.getColumns().stream().map(c -> c.getText()).collect(Collectors.joining("|")) + " "
                    + tabla.getItems().stream().map(f -> f.getPeriodo() + "|" + java.util.Arrays.stream(f.getValores()).mapToObj(v -> Programa.interfaz().getPattern().format(v))
                    .collect(Collectors.joining("|"))).collect(Collectors.toList());
        });
    }

    static void modo(Modo modo) throws Exception {
        // Programa.choice is given a Modo value to find the mode selector. The selection regroups
        // the data, and esperar waits for that before the chart is read.
        Programa.fx(() -> Programa.<Modo>choice(Modo.AUTOMATICO).getSelectionModel().select(modo));
        Programa.esperar();
    }

    /**
     * Espera la búsqueda que lanza un cambio de modo desde JavaFX.
     */
    static void esperarBusqueda() throws Exception {
        // Each empty task returns only after everything queued before it on that thread has run:
        // first the FX thread, where the mode change starts the search, then the Swing thread,
        // then Programa.esperar.
        Programa.fx(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        Programa.esperar();
    }

    @Test
    void cadaTabDibujaLaGraficaYLlenaLaTabla() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.DIAS);
        // Daily points carry dd/MM/yyyy labels, one per row, and the series is named after the
        // tab.
        assertEquals("Crédito Recibido[05/01/2026=100.0, 07/01/2026=50.0, 12/01/2026=200.0, 20/02/2026=300.0, 15/04/2026=400.0, 01/07/2026=500.0]", grafica());
        String tablaDelAnio = "Días|Monto [05/01/2026|$ 100.00, 07/01/2026|$ 50.00, 12/01/2026|$ 200.00, 20/02/2026|$ 300.00, 15/04/2026|$ 400.00, 01/07/2026|$ 500.00]";
        assertEquals(tablaDelAnio, tabla());
        // Otra búsqueda del mismo tab con la tabla a la vista: la gráfica se dibuja al volver a ella.
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, LocalDate.of(2026, 1, 31), Modo.DIAS);
        // The previous search ran with the table showing, so selecting the chart triggers the
        // drawing, and esperar waits before only the three January points are read.
        Programa.fx(() -> Programa.interfaz().selectChart());
        Programa.esperar();
        assertEquals("Crédito Recibido[05/01/2026=100.0, 07/01/2026=50.0, 12/01/2026=200.0]", grafica());
        // Y con la gráfica a la vista, la tabla se llena al volver a ella.
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.DIAS);
        // This full-year search ran with the chart showing, so tabla() switches to the table,
        // which then fills with the same six rows as before.
        assertEquals(tablaDelAnio, tabla());

        Programa.buscar(CreditoProveedor.ABONO, ENERO, DICIEMBRE, Modo.DIAS);
        // The payments tab has its own series, so only 70 and 30 appear.
        assertEquals("Días|Monto [05/01/2026|$ 70.00, 03/03/2026|$ 30.00]", tabla());
        Programa.fx(() -> Programa.interfaz().selectChart());

        Programa.buscar(CreditoProveedor.ABONO_RECIBIDO, ENERO, LocalDate.of(2026, 1, 31), Modo.DIAS);
        // Both series share one set of periods. A date present in only one table gets 0 in the
        // other series, here payments on the two later credit dates.
        assertEquals("Creditos[05/01/2026=100.0, 07/01/2026=50.0, 12/01/2026=200.0] Abonos[05/01/2026=70.0, 07/01/2026=0.0, 12/01/2026=0.0]", grafica());
        assertEquals("Días|Creditos|Abonos [05/01/2026|$ 100.00|$ 70.00, 07/01/2026|$ 50.00|$ 0.00, 12/01/2026|$ 200.00|$ 0.00]", tabla());

        // La calculadora suma las filas seleccionadas; el menú copia la selección.
        String copia = Programa.fx(() -> {
            TableView<TableViewData> tabla = Programa.interfaz().getTable();
            // Selecting the first two rows makes the headers show their sums (100 + 50 = 150 for
            // credits, 70 + 0 = 70 for payments). The first context-menu item copies the rows as
            // tab-separated lines.
            tabla.getSelectionModel().selectIndices(0, 1);
            tabla.getContextMenu().getItems().get(0).fire();
            return tabla.getColumns().get(1).getText() + " " + tabla.getColumns().get(2).getText() + " " + Clipboard.getSystemClipboard().getString();
        });
        assertEquals("Creditos (Σ $ 150.00) Abonos (Σ $ 70.00) 05/01/2026\t$ 100.00\t$ 70.00\n07/01/2026\t$ 50.00\t$ 0.00", copia);
        // Leaves the chart showing for the next test.
        Programa.fx(() -> Programa.interfaz().selectChart());
    }

    @Test
    void laTablaMuestraEnterosLosMontosYSusSumas() throws Exception {
        // Tries a year of single-series data, then MESES with two series, then all rows selected
        // so the headers carry sums. Each layout must show every cell and header in full.
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.AUTOMATICO);
        tabla();
        // cortados returns an empty string only when no text is elided or runs past the table's
        // right edge.
        assertEquals("", cortados());
        Programa.buscar(CreditoProveedor.ABONO_RECIBIDO, ENERO, DICIEMBRE, Modo.MESES);
        tabla();
        assertEquals("", cortados());
        Programa.fx(() -> Programa.interfaz().getTable().getSelectionModel().selectAll());
        assertEquals("", cortados());
        Programa.fx(() -> Programa.interfaz().getTable().getSelectionModel().clearSelection());
    }

    /**
     * Los textos de la tabla (celdas y encabezados) que se muestran cortados o pasan de su borde.
     */
    static String cortados() throws Exception {
        return Programa.fx(() -> {
            TableView<TableViewData> tabla = Programa.interfaz().getTable();
            // Forces a layout so the measured widths reflect the current data.
            tabla.layout();
            double borde = tabla.localToScene(tabla.getLayoutBounds()).getMaxX();
            // Keeps visible Text nodes whose Labeled parent has text. A Text that differs from
            // that text was shortened with an ellipsis, and one ending right of the table's scene
            // edge is clipped.
            return tabla.lookupAll(".text").stream()
                    .filter(n -> n.getParent() instanceof Labeled && ((Labeled) n.getParent()).getText() != null && n.getParent().isVisible())
                    .map(n -> (Text) n).filter(t -> !t.getText().equals(((Labeled) t.getParent()).getText()) || t.localToScene(t.getLayoutBounds()).getMaxX() > borde)
                    .map(Text::getText).collect(Collectors.joining(" "));
        });
    }

    @Test
    void cadaModoAgrupaLosDatosYaConsultados() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.DIAS);
        // Un movimiento nuevo no aparece: el cambio de modo agrupa sin consultar.
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-03-10 10:00:00", 999);

        // Week labels name the week's Monday, so the two early January rows share a week (100 + 50
        // = 150). The 999 row is missing from every total, including the year's 1550.
        modo(Modo.SEMANAS);
        assertEquals("Crédito Recibido[Sem. 05/01/2026=150.0, Sem. 12/01/2026=200.0, Sem. 16/02/2026=300.0, Sem. 13/04/2026=400.0, Sem. 29/06/2026=500.0]", grafica());
        modo(Modo.MESES);
        assertEquals("Crédito Recibido[enero 2026=350.0, febrero 2026=300.0, abril 2026=400.0, julio 2026=500.0]", grafica());
        // Bimesters pair months: January and February give 350 + 300 = 650, April falls in the
        // second and July in the fourth.
        modo(Modo.BIMESTRES);
        assertEquals("Crédito Recibido[Bimestre 1 2026=650.0, Bimestre 2 2026=400.0, Bimestre 4 2026=500.0]", grafica());
        modo(Modo.TRIMESTRES);
        assertEquals("Crédito Recibido[Trimestre 1 2026=650.0, Trimestre 2 2026=400.0, Trimestre 3 2026=500.0]", grafica());
        // The first semester sums January to April, 650 + 400 = 1050; the year sums all six rows,
        // 1550.
        modo(Modo.SEMESTRES);
        assertEquals("Crédito Recibido[Semestre 1 2026=1050.0, Semestre 2 2026=500.0]", grafica());
        modo(Modo.ANIOS);
        assertEquals("Crédito Recibido[2026=1550.0]", grafica());
        // Automático: de enero a julio va por meses.
        modo(Modo.AUTOMATICO);
        assertEquals("Crédito Recibido[enero 2026=350.0, febrero 2026=300.0, abril 2026=400.0, julio 2026=500.0]", grafica());
    }

    @Test
    void losMesesLleganHastaElDiaElegido() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.DIAS);
        // Day 10 cuts each month at that day. January keeps 100 + 50 = 150 and drops the 200 from
        // the 12th, and the February and April rows (on the 20th and 15th) vanish, leaving July's
        // 500 from the 1st.
        Programa.fx(() -> Programa.interfaz().getChoiceDia().getSelectionModel().select(Integer.valueOf(10)));
        try {
            modo(Modo.MESES);
            assertEquals("Crédito Recibido[enero 2026=150.0, julio 2026=500.0]", grafica());
        } finally {
            // Restores the last day so later tests group whole months.
            Programa.fx(() -> Programa.interfaz().getChoiceDia().getSelectionModel().selectLast());
        }
    }

    @Test
    void unSoloDiaSeMuestraPorHoras() throws Exception {
        LocalDate dia = LocalDate.of(2026, 1, 5);
        // A single-day range with AUTOMATICO switches to hours and posts a notice as the first
        // message. Each hour found in either table gets a point, with 0 for the other series.
        Programa.buscar(CreditoProveedor.ABONO_RECIBIDO, dia, dia, Modo.AUTOMATICO);
        assertEquals("Creditos[10:00=100.0, 15:00=0.0] Abonos[10:00=0.0, 15:00=70.0]", grafica());
        assertEquals("Horas|Creditos|Abonos [10:00|$ 100.00|$ 0.00, 15:00|$ 0.00|$ 70.00]", tabla());
        assertEquals("La gráfica se generará por horas por ser la fecha inicial igual a la fecha final.", Programa.mensajes.get(0));
        // Con un solo día el selector ofrece las horas.
        assertTrue(Programa.fx(() -> Programa.<Modo>choice(Modo.AUTOMATICO).getItems().contains(Modo.HORAS)));
        Programa.fx(() -> Programa.interfaz().selectChart());
    }

    @Test
    void unModoMasFinoQueElConsultadoBuscaDeNuevo() throws Exception {
        // An ANIOS query holds only yearly data, and MESES needs finer data. The mode change
        // therefore runs a new query, which picks up the 1 inserted afterwards, making July 500 +
        // 1 = 501.
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.ANIOS);
        assertEquals("Crédito Recibido[2026=1550.0]", grafica());
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-07-01 18:00:00", 1);
        modo(Modo.MESES);
        esperarBusqueda();
        assertEquals("Crédito Recibido[enero 2026=350.0, febrero 2026=300.0, abril 2026=400.0, julio 2026=501.0]", grafica());
    }

    @Test
    void elTipoDeGraficaQuitaLineasOPuntos() throws Exception {
        // Programa.choice is given PUNTOS to find the Grafica selector.
        ChoiceBox<Grafica> tipo = Programa.choice(Grafica.PUNTOS);
        try {
            // Each type toggles a style class on the chart: PUNTOS adds sin-lineas, and LINEAS
            // adds sin-puntos and drops sin-lineas. The finally block returns to LINEAS_PUNTOS,
            // which must clear both.
            Programa.fx(() -> tipo.getSelectionModel().select(Grafica.PUNTOS));
            assertTrue(Programa.interfaz().getChart().getStyleClass().contains("sin-lineas"));
            Programa.fx(() -> tipo.getSelectionModel().select(Grafica.LINEAS));
            assertTrue(Programa.interfaz().getChart().getStyleClass().contains("sin-puntos"));
            assertFalse(Programa.interfaz().getChart().getStyleClass().contains("sin-lineas"));
        } finally {
            Programa.fx(() -> tipo.getSelectionModel().select(Grafica.LINEAS_PUNTOS));
        }
        assertFalse(Programa.interfaz().getChart().getStyleClass().contains("sin-puntos"));
    }

    @Test
    void cadaOpcionDelMenuTieneSuEfecto() throws Exception {
        // Searches January only, giving three daily points and a known count for the label checks.
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, LocalDate.of(2026, 1, 31), Modo.DIAS);
        Programa.accion("configurar");
        Programa.esperar();
        Menu menu = Programa.interfaz().getMenu();
        XYChart<String, Number> chart = Programa.interfaz().getChart();
        // The configurar action puts the menu into the chart container.
        assertTrue(Programa.interfaz().getChartContainer().getChildren().contains(menu));

        Programa.fx(() -> menu.getCheckBoxLabels().setSelected(true));
        // Three points each gain a label.
        assertEquals(3, etiquetas(chart));
        Programa.fx(() -> menu.getCheckBoxLabels().setSelected(false));
        assertEquals(0, etiquetas(chart));

        Programa.fx(() -> menu.getCheckBoxValores().setSelected(true));
        // Hover values show up as a mouse-entered handler on the first point's node and are
        // removed when the box is cleared.
        assertTrue(chart.getData().get(0).getData().get(0).getNode().getOnMouseEntered() != null);
        Programa.fx(() -> menu.getCheckBoxValores().setSelected(false));
        assertTrue(chart.getData().get(0).getData().get(0).getNode().getOnMouseEntered() == null);

        Programa.fx(() -> menu.getCheckBoxAnimaciones().setSelected(true));
        assertTrue(chart.getAnimated());
        Programa.fx(() -> menu.getCheckBoxAnimaciones().setSelected(false));
        assertFalse(chart.getAnimated());

        // Una serie con el color de otro lugar (como las que deja la animación) vuelve al suyo.
        Programa.fx(() -> chart.lookupAll(".series0").forEach(n -> n.getStyleClass().set(n.getStyleClass().size() - 1, "default-color3")));
        // Series 0 had its last style class replaced by default-color3. The reset must put every
        // series-0 node back on default-color0 (0 % 8 = 0) and drop default-color3.
        Programa.fx(() -> menu.getBotonReiniciarColores().fire());
        assertTrue(Programa.fx(() -> chart.lookupAll(".series0").stream().allMatch(n -> n.getStyleClass().contains("default-color0")
                && !n.getStyleClass().contains("default-color3"))));

        // When totals are no longer ignored, the chart gains a running total: 100, then 100 + 50 =
        // 150, then 150 + 200 = 350.
        Programa.fx(() -> menu.getCheckBoxIgnorarColumnas().setSelected(false));
        assertEquals("Crédito Recibido[05/01/2026=100.0, 07/01/2026=50.0, 12/01/2026=200.0] Total acumulado[05/01/2026=100.0, 07/01/2026=150.0, 12/01/2026=350.0]", grafica());
        Programa.fx(() -> menu.getCheckBoxIgnorarColumnas().setSelected(true));
        assertEquals("Crédito Recibido[05/01/2026=100.0, 07/01/2026=50.0, 12/01/2026=200.0]", grafica());

        // A second configurar removes the menu again.
        Programa.accion("configurar");
        Programa.esperar();
        assertFalse(Programa.interfaz().getChartContainer().getChildren().contains(menu));
    }

    @Test
    void elBotonYConfigurarAbrenYCierranElMismoMenu() throws Exception {
        // Takes the first ToggleButton in the toolbar.
        ToggleButton boton = (ToggleButton) Programa.interfaz().getToolBar().getChildren().stream().filter(n -> n instanceof ToggleButton).findFirst().get();
        Programa.accion("configurar");
        Programa.esperar();
        // configurar has just opened the menu, so the three presses hide it, show it, then hide
        // it. The button state and the menu's presence must agree every time.
        for (boolean muestra : new boolean[] {false, true, false}) {
            Programa.fx(() -> boton.fire());
            assertEquals(muestra, boton.isSelected());
            assertEquals(muestra, Programa.interfaz().getChartContainer().getChildren().contains(Programa.interfaz().getMenu()));
        }
    }

    static long etiquetas(XYChart<String, Number> chart) throws Exception {
        // A point's node is a StackPane that has children only when a label was added.
        return Programa.fx(() -> chart.getData().get(0).getData().stream().filter(d -> !((StackPane) d.getNode()).getChildren().isEmpty()).count());
    }

    @Test
    void limpiarVaciaCadaSeleccion() throws Exception {
        // Searches on two tabs so each holds data before clearing.
        Programa.buscar(CreditoProveedor.ABONO, ENERO, DICIEMBRE, Modo.DIAS);
        Programa.buscar(CreditoProveedor.RECIBIDO, ENERO, DICIEMBRE, Modo.DIAS);
        assertFalse(Programa.anfitrion.panel.isEmpty());
        // limpiar posts a notice, empties the panel and leaves the chart with no series.
        Programa.accion("limpiar");
        Programa.esperar();
        assertEquals("Los datos de la gráfica y tabla se han eliminado.", Programa.mensajes.get(0));
        assertTrue(Programa.anfitrion.panel.isEmpty());
        assertEquals("", grafica());
        // También los datos del otro tab.
        Programa.fx(() -> Programa.tabsModo().getSelectionModel().select(Programa.tabsModo().getTabs().stream()
                .filter(tab -> ((TabEnumerator<?>) tab).getEnumerator() == CreditoProveedor.ABONO).findFirst().get()));
        Programa.esperar();
        assertTrue(Programa.anfitrion.panel.isEmpty());
    }
}
