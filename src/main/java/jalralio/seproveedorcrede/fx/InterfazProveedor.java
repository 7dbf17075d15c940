/*
 * Builds a JavaFX pane that shows supplier-credit statistics: a top tab row picks received credit,
 * payments or both combined, a toolbar holds the date range, grouping mode, chart kind and a
 * settings toggle, and an inner tab pane holds a line chart and a table. Loaded figures live in
 * maps keyed by CreditoProveedor plus separate lists for the combined view, with per-hour variants
 * for single-day ranges. procesar and cambiar run later on the FX thread and pass the selected
 * list to ChartBuilder and TableBuilder according to the mode and whether the range is one day.
 * The generatedChart and generatedTable flags mark which view still has to be drawn. cambiar may
 * instead flip the shared generar property to ask for a new load.
 */
package jalralio.seproveedorcrede.fx;

import static javafx.scene.control.TabPane.TabClosingPolicy.UNAVAILABLE;
import static jalralio.sutil.fx.chart.ChartEngine.addExtras;
import static jalralio.sutil.fx.chart.ChartEngine.addShowPopOver;
import static jalralio.sutil.fx.chart.ChartEngine.removeShowPopOver;
import static jalralio.sutil.fx.util.Enumerators.getModoValue;
import static jalralio.sutil.fx.util.ToolsFX.setAnchors;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JFrame;

import jalralio.seventase.reportes.InterfazFX;
import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.smodulos.util.ChartBuilder;
import jalralio.smodulos.util.TableBuilder;
import jalralio.sutil.fx.PopOver;
import jalralio.sutil.fx.control.ChartDatePicker;
import jalralio.sutil.fx.control.Menu;
import jalralio.sutil.fx.control.TabEnumerator;
import jalralio.sutil.fx.interfaces.TableViewData;
import jalralio.sutil.fx.util.Enumerators.CreditoProveedor;
import jalralio.sutil.fx.util.Enumerators.Grafica;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Serves as the InterfazFX view for this module; most of the overridden getters only hand out the
 * nodes and helpers built in the constructor.
 */
public class InterfazProveedor extends AnchorPane implements InterfazFX {

    /**
     * When true, the chart or the table is redrawn on the next procesar or tab switch; procesar
     * sets each flag back to false once it has drawn that view.
     */
    public boolean generatedChart = false;
    public boolean generatedTable = false;
    /**
     * Holds the mode that was selected the last time procesar ran; it is refreshed at the start of
     * every procesar run.
     */
    public Modo modo;
    public TabPane tabPaneModo;
    /**
     * Each tab carries a CreditoProveedor value, and getSeleccion reads that value to choose which
     * data list is shown.
     */
    public TabEnumerator<CreditoProveedor> tabCreditoRecibido, tabCreditoAbono, tabRecibidoAbono;

    VBox vboxRoot = new VBox();
    /**
     * The one list the chart displays; chartValue always returns this same instance, so redraws
     * change its contents instead of replacing it.
     */
    public ObservableList<XYChart.Series<String, Number>> listData;
    public ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue;
    /**
     * cambiar compares the selected mode with this one through getModoValue to decide between
     * redrawing locally and asking for a reload.
     */
    public Modo lastmodo = Modo.AUTOMATICO;       //Property de interfaz
    ToggleButton botonConfiguraciones;
    ChartDatePicker datePicker;
    CategoryAxis categoryAxis;
    public ChoiceBox<Modo> choiceBoxModo;
    public ChoiceBox<Grafica> choiceChart;
    public HBox hboxMenu;
    /**
     * Only returned by isAnimaciones; the animation checkbox in createMenu switches the chart and
     * number axis directly.
     */
    public boolean animaciones = false;        //Property para menu
    /**
     * When true, procesar and cambiar call addExtras on the chart after every redraw.
     */
    public boolean extras = false;
    Label label, labelTitulo;
    public Menu menu;
    NumberAxis numberAxis;
    /**
     * Follows the values checkbox of the menu; when true, procesar and cambiar attach the value
     * popover again after every redraw.
     */
    public boolean valuePopOver = false;
    PopOver pop;
    TabPane tabPane;
    Tab tabGrafica;
    HBox hboxGrafica;
    Tab tabTabla;
    TableView<TableViewData> tabla;
    XYChart<String, Number> chart;
    Button botonAtras;
    /**
     * Offers days 1 to 31, with 31 selected at start, and is placed in the toolbar only while the
     * mode is MESES.
     */
    public ChoiceBox<Integer> choiceDia;

    /**
     * Obtained once from TableBuilder and passed to every table generation call.
     */
    ChangeListener<TableViewData> change;
    ChartBuilder chartBuilder;
    /**
     * Set by the credit-tab listener from whether the picker range is a single day, and read
     * through isPorHoras.
     */
    boolean porHoras;                       //Indica si la grafica esta por horas o por dias

    public DecimalFormat decimalFormat;
    JFrame mainFrame;

    /**
     * Per-kind lists for RECIBIDO and ABONO, used for multi-day ranges; the combined
     * ABONO_RECIBIDO view reads dataExtra instead.
     */
    public HashMap<CreditoProveedor, ArrayList<Data>> data;
    public ArrayList<DataName> dataExtra;
    /**
     * Per-kind lists for ranges of a single day, drawn by hour; the combined view reads
     * dataTimeExtra instead.
     */
    public HashMap<CreditoProveedor, ArrayList<DataTime>> dataTime;
    public ArrayList<DataNameTime> dataTimeExtra;
    /**
     * Shared with ChartBuilder and the date picker; cambiar flips it to request fresh data from
     * outside this pane.
     */
    SimpleBooleanProperty generar;

    /**
     * Builds the node tree, fills the choice boxes and wires every listener. If any step throws,
     * the exception is printed and logged, and the pane keeps only the parts built up to that
     * point.
     */
    public InterfazProveedor(SimpleBooleanProperty generar, DecimalFormat dfm, JFrame mainFrame) {

        try {

            this.mainFrame = mainFrame;
            this.generar = generar;
            choiceDia = new ChoiceBox<>();
            // The loop stops before 32, so the choice box holds the integers 1 through 31.
            for (int i = 1; i < 32; i++) {
                choiceDia.getItems().add(i);
            }
            // selectLast picks 31, the final item.
            choiceDia.getSelectionModel().selectLast();

            //Modo de consulta
            tabPaneModo = new TabPane();
            tabCreditoRecibido = new TabEnumerator<>("Crédito Recibido");
            tabCreditoAbono = new TabEnumerator<>("Abono");
            tabRecibidoAbono = new TabEnumerator<>("Crédito Recibido / Abono");
            tabPaneModo.getTabs().add(tabCreditoRecibido);
            tabPaneModo.getTabs().add(tabCreditoAbono);
            tabPaneModo.getTabs().add(tabRecibidoAbono);
            // These bindings tie each tab to a CreditoProveedor value; getSeleccion depends on
            // every tab in tabPaneModo being a TabEnumerator with its enumerator set.
            tabCreditoRecibido.setEnumerator(CreditoProveedor.RECIBIDO);
            tabCreditoAbono.setEnumerator(CreditoProveedor.ABONO);
            tabRecibidoAbono.setEnumerator(CreditoProveedor.ABONO_RECIBIDO);
            tabCreditoRecibido.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/credit16.png"))));
            tabCreditoAbono.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/money16.png"))));
            tabRecibidoAbono.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/bascula16.png"))));
            // Tabs cannot be closed, so the three credit kinds are always available to
            // getSeleccion.
            tabPaneModo.setTabClosingPolicy(UNAVAILABLE);

            listData = FXCollections.observableArrayList();
            // This read-only value always returns listData, and its listener methods do nothing.
            // Once the chart is bound to it, the chart sees updates only through change
            // notifications from listData's own contents.
            chartValue = new ObservableValue<ObservableList<XYChart.Series<String, Number>>>() {
                @Override
                public void addListener(ChangeListener<? super ObservableList<XYChart.Series<String, Number>>> cl) {

                }

                @Override
                public void removeListener(ChangeListener<? super ObservableList<XYChart.Series<String, Number>>> cl) {

                }

                @Override
                public ObservableList<XYChart.Series<String, Number>> getValue() {
                    return listData;
                }

                @Override
                public void addListener(InvalidationListener il) {

                }

                @Override
                public void removeListener(InvalidationListener il) {

                }
            };
            hboxGrafica = new HBox();
            tabPane = new TabPane();
            tabGrafica = new Tab("Gráfica");
            tabTabla = new Tab("Tabla");
            data = new HashMap<>();
            dataExtra = new ArrayList<>();
            dataTime = new HashMap<>();
            dataTimeExtra = new ArrayList<>();
            hboxMenu = new HBox();
            datePicker = new ChartDatePicker();
            categoryAxis = new CategoryAxis();
            numberAxis = new NumberAxis();
            // Uses a raw LineChart built on the two axes kept as fields; the same axis objects are
            // passed to every generation call.
            chart = new LineChart(categoryAxis, numberAxis);
            choiceChart = new ChoiceBox<>();
            initChartChoice(choiceChart);
            // Selects the item at index 2 of the list that initChartChoice fills.
            choiceChart.getSelectionModel().select(2);
            // This single ChartBuilder draws every chart in procesar and cambiar; it receives the
            // picker's start and end controls, the generar property and the chart container.
            chartBuilder = new ChartBuilder(choiceChart, dfm, datePicker.getPickerInicio(), datePicker.getPickerFin(), generar, chart, numberAxis, categoryAxis, hboxGrafica);
            decimalFormat = dfm;
            label = new Label();
            choiceBoxModo = new ChoiceBox<>();
            tabla = new TableView<>();
            botonConfiguraciones = new ToggleButton();
            change = TableBuilder.getChangeListener();
            pop = new PopOver();
            ImageView iconoConf = new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/config24.png")));

            super.getChildren().add(tabPaneModo);
            super.getChildren().add(vboxRoot);
            AnchorPane.setTopAnchor(tabPaneModo, 0.0);
            AnchorPane.setRightAnchor(tabPaneModo, 0.0);
            AnchorPane.setLeftAnchor(tabPaneModo, 0.0);
            // The offset of 35 keeps vboxRoot below the strip of credit tabs, because both are
            // children of this AnchorPane and would overlap at a top anchor of 0.
            AnchorPane.setTopAnchor(vboxRoot, 35.0);
            AnchorPane.setBottomAnchor(vboxRoot, 0.0);
            AnchorPane.setLeftAnchor(vboxRoot, 0.0);
            AnchorPane.setRightAnchor(vboxRoot, 0.0);
            
            
            vboxRoot.getChildren().add(hboxMenu);
            vboxRoot.getChildren().add(tabPane);
            tabPane.getTabs().add(tabGrafica);
            tabPane.getTabs().add(tabTabla);
            tabTabla.setContent(tabla);
            tabGrafica.setContent(hboxGrafica);
            // After this line the chart is the only child of hboxGrafica; menu() uses that child
            // count to tell whether the settings menu is showing.
            hboxGrafica.getChildren().add(chart);
            setAnchors(hboxGrafica, 0.0);
            HBox.setHgrow(chart, Priority.ALWAYS);
            setStyle("-fx-background-color: white");

            iconoConf.setFitHeight(23);
            iconoConf.setFitWidth(23);
            botonConfiguraciones.setGraphic(iconoConf);

            //Configuracion del popOver
            pop.setDetachable(true);
            pop.setDetached(false);
            pop.arrowSizeProperty().bind(new SimpleDoubleProperty(12));
            pop.arrowIndentProperty().bind(new SimpleDoubleProperty(12));
            pop.arrowLocationProperty().bind(new SimpleObjectProperty(PopOver.ArrowLocation.BOTTOM_CENTER));
            pop.cornerRadiusProperty().bind(new SimpleDoubleProperty(6));
            botonConfiguraciones.setCursor(Cursor.HAND);
            botonConfiguraciones.setPrefHeight(31);
            botonConfiguraciones.setMaxHeight(31);

            //Acciones botones
            botonConfiguraciones.setOnAction((event) -> {

                // The settings menu is built on the first press only, so its listeners are
                // attached a single time.
                if (menu == null) {
                    createMenu();
                }
                // menu() and getPrint also add or remove the menu, so the button takes the state
                // the menu is about to have instead of toggling its own.
                botonConfiguraciones.setSelected(!hboxGrafica.getChildren().contains(menu));

                if (botonConfiguraciones.isSelected()) {
                    hboxGrafica.getChildren().add(menu);

                } else {
                    hboxGrafica.getChildren().remove(menu);
                }
            });

            // Toolbar order is icon 0, date picker 1, separator 2, mode choice 3, separator 4,
            // chart choice 5, settings button 6; the MESES listener inserts at index 3 based on
            // this order.
            hboxMenu.getChildren().add(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/providerEst24.png"))));
            hboxMenu.getChildren().add(datePicker);
            hboxMenu.getChildren().add(new Separator(Orientation.HORIZONTAL));
            hboxMenu.getChildren().add(choiceBoxModo);
            hboxMenu.getChildren().add(new Separator(Orientation.HORIZONTAL));
            hboxMenu.getChildren().add(choiceChart);
            hboxMenu.getChildren().add(botonConfiguraciones);
            
            hboxMenu.setAlignment(Pos.CENTER_LEFT);
            hboxMenu.setPadding(new Insets(10));
            hboxMenu.setSpacing(10);
            // Setting equal minimum and maximum heights fixes the toolbar at 50 pixels, so the tab
            // pane below receives all the extra vertical space.
            hboxMenu.setMaxHeight(50);
            hboxMenu.setMinHeight(50);

            //Accion de los ComboBox y sus valores
            categoryAxis.setAutoRanging(false);
            chart.setAnimated(false);
            VBox.setVgrow(tabPane, Priority.ALWAYS);
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            choiceBoxModo.getItems().add(Modo.AUTOMATICO);
            choiceBoxModo.getItems().add(Modo.DIAS);
            choiceBoxModo.getItems().add(Modo.SEMANAS);
            choiceBoxModo.getItems().add(Modo.MESES);
            choiceBoxModo.getItems().add(Modo.BIMESTRES);
            choiceBoxModo.getItems().add(Modo.TRIMESTRES);
            choiceBoxModo.getItems().add(Modo.SEMESTRES);
            choiceBoxModo.getItems().add(Modo.ANIOS);

            // Every kind gets an empty list, so data.get(getSeleccion()) and dataTime.get(...)
            // return a list and not null before any load. As long as these three keys stay, the
            // emptiness test in procesar sees non-empty maps.
            data.put(CreditoProveedor.ABONO, new ArrayList<>());
            data.put(CreditoProveedor.RECIBIDO, new ArrayList<>());
            data.put(CreditoProveedor.ABONO_RECIBIDO, new ArrayList<>());

            dataTime.put(CreditoProveedor.ABONO, new ArrayList<>());
            dataTime.put(CreditoProveedor.RECIBIDO, new ArrayList<>());
            dataTime.put(CreditoProveedor.ABONO_RECIBIDO, new ArrayList<>());
            // The selection is made before the mode listeners are added below, so building the
            // pane does not trigger cambiar.
            choiceBoxModo.getSelectionModel().selectFirst();
            // Links the picker to the mode choice box so the picker can work with the selected
            // grouping.
            datePicker.setChoiceSelector(choiceBoxModo);
            tabGrafica.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/graph16.png"))));
            tabTabla.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/utilidad16.png"))));
            tabla.setPlaceholder(new ImageView(new Image(getClass().getResourceAsStream("/jalralio/seproveedorcrede/resources/iconoJalralio128.png"))));
            // Binding the chart's data to chartValue makes listData the chart's series list.
            chart.dataProperty().bind(chartValue);
            tabPane.getSelectionModel().selectedIndexProperty().addListener((ov, a, b) -> {

                // Index 0 is the chart tab and 1 is the table tab, in the order they are added.
                // Data is generated only when the tab being opened is empty or a search left it to
                // be drawn, so switching back and forth does not recompute.
                switch (b.intValue()) {
                    case 0:
                        // Switching to the chart tab draws only if the chart is still empty or a
                        // load flagged it; returning to a drawn, unflagged chart reuses what is
                        // shown.
                        if (listData.isEmpty() || generatedChart) {
                            procesar();
                        }
                        break;
                    case 1:
                        // Same rule for the table: an empty table or a pending generatedTable flag
                        // triggers procesar.
                        if (tabla.getItems().isEmpty() || generatedTable) {
                            procesar();
                        }
                    default:
                        break;
                }
            });
            datePicker.setGenerar(generar);
            TableBuilder.setTableCalculator(tabla, dfm);
            // Any change of mode index runs cambiar, which either redraws both views or flips
            // generar.
            choiceBoxModo.getSelectionModel().selectedIndexProperty().addListener((ov, a, b) -> {

                cambiar();
            });
            // Only toggles the visibility of choiceDia. For example, picking MESES puts choiceDia
            // at index 3, just before the mode choice box, and leaving MESES removes it.
            choiceBoxModo.getSelectionModel().selectedItemProperty().addListener((ov, a, b) -> {

                if (choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.MESES) {
                    // When the listener runs, the mode box sits at index 3, so the day choice
                    // takes that slot and moves the mode box to 4.
                    hboxMenu.getChildren().add(3, choiceDia);
                } else {
                    if (hboxMenu.getChildren().contains(choiceDia)) {
                        hboxMenu.getChildren().remove(choiceDia);
                    }
                }
            });
            // The selection listener fires only on a change, so the title for the initially
            // selected first tab is set here.
            chartBuilder.setKindTitle(tabPaneModo.getTabs().get(0).getText());
            tabPaneModo.getSelectionModel().selectedItemProperty().addListener((ov, a, b) -> {

                chartBuilder.setKindTitle(b.getText());
                // The combined view always ignores totals. The other two views follow the menu
                // checkbox only once the menu exists; otherwise the earlier setting stays, so
                // returning from the combined tab without a menu keeps totals ignored.
                if (getSeleccion() == CreditoProveedor.ABONO_RECIBIDO) {    //Ignorar columnas totales
                    chartBuilder.setIgnorarTotales(true);
                } else if (menu != null) {
                    chartBuilder.setIgnorarTotales(menu.getCheckBoxIgnorarColumnas().isSelected());
                }
                // The picker takes its dates from the newly selected tab, so the range is read
                // after this call when porHoras is set on the next line.
                datePicker.setDates((TabEnumerator) b);
                // cambiar draws the tab by hours only when its own range is a single day, and
                // the reports follow the same rule.
                setPorHoras(getFechaInicial().isEqual(getFechaFinal()));
                cambiar();
            });
            // A new chart kind goes through mutateChart and does not reload the data.
            choiceChart.getSelectionModel().selectedIndexProperty().addListener((ov, a, b) -> {

                mutateChart(choiceChart);
            });
            // Animations start off for the chart and both axes; only the menu's animation checkbox
            // turns them on.
            numberAxis.setAnimated(false);
            chart.setAnimated(false);
            categoryAxis.setAnimated(false);
            setContextMenuTable(tabla);
            setUpAxis();
            loadCss();
        } catch (Exception ex) {
            System.out.println("Estadisticas > SEProveedorCredE > interfazProveedor > Constructor: " + ex.getMessage());
            Logger.getLogger(InterfazProveedor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the settings menu and wires its checkboxes to the chart and ChartBuilder. It is
     * called lazily from the settings button and from menu(), both of which first check that menu
     * is null.
     */
    public void createMenu() {

        menu = new Menu(this);
        // The two checkboxes are synced from ChartBuilder before their listeners are attached, so
        // this initial setSelected does not trigger a redraw.
        menu.getCheckBoxLabels().setSelected(chartBuilder.isEtiquetas());
        menu.getCheckBoxValores().setSelected(chartBuilder.isPopover());
        menu.getCheckBoxAnimaciones().selectedProperty().addListener((ov, a, b) -> {
            System.out.println("Asignando animaciones: " + b);
            chart.setAnimated(b);
            // The category axis stays unanimated whatever the checkbox says; only the chart and
            // the number axis follow it.
            categoryAxis.setAnimated(false);
            numberAxis.setAnimated(b);
        });
        menu.getCheckBoxValores().selectedProperty().addListener((ov, a, b) -> {
            System.out.println("Agregando PopOVer....");
            valuePopOver = b;
            // Turning values on attaches the popover handlers at once; procesar and cambiar attach
            // them again after each redraw while valuePopOver is true.
            if (b) {
                addShowPopOver(chart, decimalFormat, pop, label);
            } else {
                removeShowPopOver(chart);
            }
        });
        // The totals checkbox is taken out of the menu layout, but the listener below is still
        // attached to the checkbox object.
        if (menu.getChildren().contains(menu.getCheckBoxTotales())) {
            menu.getChildren().remove(menu.getCheckBoxTotales());
        }
        menu.getCheckBoxTotales().selectedProperty().addListener((ov, a, b) -> {
            // Changing the totals setting must redraw, because ChartBuilder applies it only while
            // generating.
            chartBuilder.setIgnorarTotales(b);
            procesar();
        });
        menu.getCheckBoxLabels().selectedProperty().addListener((ov, a, b) -> {
            System.out.println("Agregando Etiquetas");
            chartBuilder.setEtiquetas(b);
            // Turning labels on needs a new redraw to create them, while turning them off only
            // drops the existing hovers from the current chart.
            if (b) {
                procesar();
            } else {
                chartBuilder.dropHovers();
            }
        });
    }

    /**
     * Devuelve la fecha inicial
     */
    public LocalDate getFechaInicial() {
        return datePicker.getFechaInicial();
    }

    /**
     * Devuelve la fecha final
     */
    public LocalDate getFechaFinal() {
        return datePicker.getFechaFinal();
    }

    /**
     * Compares by identity with the tabTabla instance added in the constructor.
     */
    public boolean isTablaSelected() {

        if (tabPane.getSelectionModel().getSelectedItem() == tabTabla) {
            return true;
        }
        return false;
    }

    /**
     * Redraws the selected view from the loaded lists on the FX thread. The table is redrawn first
     * if it is showing and flagged. Otherwise a single-day or HORAS chart is always redrawn, and
     * any other chart is redrawn only when generatedChart is set. Popover, extras and hover
     * collisions are then reapplied in every case.
     */
    public void procesar() {

        // The test is on the maps themselves, not on the lists stored in them.
        if (dataTime.isEmpty() && data.isEmpty()) {
            Platform.runLater(() -> {
                drop();
            });
        } else {
            Platform.runLater(() -> {
                // The mode is read inside runLater, so it reflects the selection when the task
                // runs, not when procesar was called.
                modo = choiceBoxModo.getSelectionModel().getSelectedItem();
                
                if (isTablaSelected() && generatedTable) {
                    // A range whose start and end are the same day uses the per-hour lists,
                    // whatever grouping is selected.
                    if (getFechaInicial().isEqual(getFechaFinal()) || choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.HORAS) {

                        if (getSeleccion() == CreditoProveedor.ABONO_RECIBIDO) {
                            TableBuilder.generarDataTimeName(dataTimeExtra, tabla, decimalFormat, change);
                        } else {
                            TableBuilder.generarDataTime(dataTime.get(getSeleccion()), tabla, decimalFormat, change);
                        }
                    } else {
                        if (getSeleccion() == CreditoProveedor.ABONO_RECIBIDO) {
                            // For the table, DIAS and SEMANAS both produce daily rows; only MESES
                            // passes its list through limitarName first.
                            switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                    TableBuilder.generarAutomaticamenteName(dataExtra, tabla, decimalFormat, change);
                                    break;
                                case DIAS:
                                case SEMANAS:
                                    TableBuilder.generarPorDiasNombre(dataExtra, tabla, decimalFormat, change);
                                    break;
                                case MESES:
                                    TableBuilder.generarPorMesesNombre(limitarName(dataExtra), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:
                                    TableBuilder.generarPorMesesNombre(dataExtra, tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case ANIOS:
                                    TableBuilder.generarPorAniosNombre(dataExtra, tabla, decimalFormat, change);
                                    break;
                            }
                        } else {
                            // Same routing for a single credit kind, using the list stored under
                            // the selected tab's enumerator and limitar for MESES.
                            switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                    TableBuilder.generarAutomaticamente(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    break;
                                case DIAS:
                                case SEMANAS:
                                    TableBuilder.generarPorDias(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    break;
                                case MESES:
                                    TableBuilder.generarPorMeses(limitar(data.get(getSeleccion())), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:
                                    TableBuilder.generarPorMeses(data.get(getSeleccion()), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case ANIOS:
                                    TableBuilder.generarPorAnios(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    break;

                            }
                        }
                    }
                    // Cleared only after a table redraw, so a chart that is also flagged stays
                    // pending until the chart tab triggers procesar.
                    generatedTable = false;

                } else if (getFechaInicial().isEqual(getFechaFinal()) || choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.HORAS) {
                    if (getSeleccion() == CreditoProveedor.ABONO_RECIBIDO) {
                        chartBuilder.generarDataTimeName(dataTimeExtra, getFechaInicial(), getFechaFinal(), chartValue, categoryAxis);
                        generatedChart = false;
                    } else {
                        chartBuilder.generarDataTime(dataTime.get(getSeleccion()), getFechaInicial(), getFechaFinal(), chartValue, categoryAxis);
                        generatedChart = false;
                    }
                } else if (generatedChart) {
                    if (getSeleccion() == CreditoProveedor.ABONO_RECIBIDO) {
                        // The flag is cleared before the switch, so a generation call that throws
                        // still leaves the chart marked as drawn.
                        generatedChart = false;
                        switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                            case AUTOMATICO:
                                chartBuilder.generarAutomaticamenteName(dataExtra, chartValue, categoryAxis);
                                break;
                            case DIAS:
                                chartBuilder.generarPorDiasNombres(dataExtra, chartValue, categoryAxis);
                                break;
                            // Unlike the table, the chart has a separate weekly grouping.
                            case SEMANAS:
                                chartBuilder.generarPorSemanasNombres(dataExtra, chartValue, categoryAxis);
                                break;
                            case MESES:
                                chartBuilder.generarPorMesesNombre(limitarName(dataExtra), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                break;
                            case BIMESTRES:
                            case TRIMESTRES:
                            case SEMESTRES:
                                chartBuilder.generarPorMesesNombre(dataExtra, chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                break;
                            case ANIOS:
                                chartBuilder.generarPorAniosNombres(dataExtra, chartValue, categoryAxis);
                                break;
                        }
                    } else {
                        generatedChart = false;
                        switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                            case AUTOMATICO:
                                chartBuilder.generarAutomaticamente(data.get(getSeleccion()), chartValue, categoryAxis);
                                break;
                            case DIAS:
                                chartBuilder.generarPorDias(data.get(getSeleccion()), chartValue, categoryAxis);
                                break;
                            case SEMANAS:
                                chartBuilder.generarPorSemanas(data.get(getSeleccion()), chartValue, categoryAxis);
                                break;
                            case MESES:
                                chartBuilder.generarPorMeses(limitar(data.get(getSeleccion())), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                break;
                            case BIMESTRES:
                            case TRIMESTRES:
                            case SEMESTRES:
                                chartBuilder.generarPorMeses(data.get(getSeleccion()), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                break;
                            case ANIOS:
                                chartBuilder.generarPorAnios(data.get(getSeleccion()), chartValue, categoryAxis);
                                break;

                        }
                    }
                }

                // The popover and extra handlers are attached again after each redraw, and these
                // steps run even when neither view was regenerated.
                if (valuePopOver) {
                    addShowPopOver(chart, decimalFormat, pop, label);
                }
                if (extras) {
                    addExtras(chart, decimalFormat, pop, label);
                }
                chartBuilder.analizeCollisionHover();

                // After a HORAS run, the selected kind's list is replaced with the result of
                // dropToDay or dropToDayName for the current range; the other kinds' lists are
                // untouched.
                if (choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.HORAS) {
                    switch (getSeleccion()) {
                        case ABONO:
                        case RECIBIDO:
                            data.replace(getSeleccion(), dropToDay(data.get(getSeleccion()), getFechaInicial(), getFechaFinal()));
                            break;
                        case ABONO_RECIBIDO:
                            dataExtra = dropToDayName(dataExtra, getFechaInicial(), getFechaFinal());
                            break;
                    }
                }
            });
        }
    }

    /**
     * Applies a change of mode or credit tab on the FX thread. Moving into HORAS, or to a mode
     * whose getModoValue is lower than that of lastmodo, flips generar to request new data. Any
     * other change clears the views and rebuilds both table and chart from the current lists, then
     * reapplies popover, extras and hover collisions.
     */
    public void cambiar() {

        Platform.runLater(() -> {
            if (choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.HORAS && lastmodo != Modo.HORAS) {
                // Toggling instead of setting true guarantees a real value change, so change
                // listeners on generar fire every time.
                generar.set(!generar.get());
            } else if (getModoValue(choiceBoxModo.getSelectionModel().getSelectedItem()) < getModoValue(lastmodo)) {
                generar.set(!generar.get());
            } else {
                // Both views are rebuilt together here, so the generated flags are neither read
                // nor reset on this path.
                clean();
                switch (getSeleccion()) {
                    case ABONO:
                    case RECIBIDO:
                        // A one-day range takes the per-hour lists for both views, regardless of
                        // the selected mode.
                        if (getFechaInicial().isEqual(getFechaFinal())) {
                            TableBuilder.generarDataTime(dataTime.get(getSeleccion()), tabla, decimalFormat, change);
                            chartBuilder.generarDataTime(dataTime.get(getSeleccion()), getFechaInicial(), getFechaFinal(), chartValue, categoryAxis);

                        } else {
                            switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                    TableBuilder.generarAutomaticamente(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    chartBuilder.generarAutomaticamente(data.get(getSeleccion()), chartValue, categoryAxis);
                                    break;
                                case DIAS:
                                    TableBuilder.generarPorDias(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    chartBuilder.generarPorDias(data.get(getSeleccion()), chartValue, categoryAxis);
                                    break;
                                // Weekly mode gives daily rows in the table but a weekly chart,
                                // the same split that procesar uses.
                                case SEMANAS:
                                    TableBuilder.generarPorDias(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    chartBuilder.generarPorSemanas(data.get(getSeleccion()), chartValue, categoryAxis);
                                    break;
                                // limitar is applied separately for the table and the chart, so
                                // each call receives its own result.
                                case MESES:
                                    TableBuilder.generarPorMeses(limitar(data.get(getSeleccion())), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    chartBuilder.generarPorMeses(limitar(data.get(getSeleccion())), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:
                                    TableBuilder.generarPorMeses(data.get(getSeleccion()), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    chartBuilder.generarPorMeses(data.get(getSeleccion()), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case ANIOS:
                                    TableBuilder.generarPorAnios(data.get(getSeleccion()), tabla, decimalFormat, change);
                                    chartBuilder.generarPorAnios(data.get(getSeleccion()), chartValue, categoryAxis);
                                    break;
                            }
                        }
                        break;
                    case ABONO_RECIBIDO:
                        // The combined view follows the same one-day rule with the name-based
                        // per-hour list.
                        if (getFechaInicial().isEqual(getFechaFinal())) {
                            TableBuilder.generarDataTimeName(dataTimeExtra, tabla, decimalFormat, change);
                            chartBuilder.generarDataTimeName(dataTimeExtra, getFechaInicial(), getFechaFinal(), chartValue, categoryAxis);
                        } else {
                            switch (choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                    TableBuilder.generarAutomaticamenteName(dataExtra, tabla, decimalFormat, change);
                                    chartBuilder.generarAutomaticamenteName(dataExtra, chartValue, categoryAxis);
                                    break;
                                case DIAS:
                                    TableBuilder.generarPorDiasNombre(dataExtra, tabla, decimalFormat, change);
                                    chartBuilder.generarPorDiasNombres(dataExtra, chartValue, categoryAxis);
                                    break;
                                case SEMANAS:
                                    TableBuilder.generarPorDiasNombre(dataExtra, tabla, decimalFormat, change);
                                    chartBuilder.generarPorSemanasNombres(dataExtra, chartValue, categoryAxis);
                                    break;
                                case MESES:
                                    TableBuilder.generarPorMesesNombre(limitarName(dataExtra), tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    chartBuilder.generarPorMesesNombre(limitarName(dataExtra), chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:
                                    TableBuilder.generarPorMesesNombre(dataExtra, tabla, decimalFormat, change, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    chartBuilder.generarPorMesesNombre(dataExtra, chartValue, categoryAxis, choiceBoxModo.getSelectionModel().getSelectedItem());
                                    break;
                                case ANIOS:
                                    TableBuilder.generarPorAniosNombre(dataExtra, tabla, decimalFormat, change);
                                    chartBuilder.generarPorAniosNombres(dataExtra, chartValue, categoryAxis);
                                    break;
                            }
                        }
                        break;
                }
            }

            // These run after the runLater body on both paths, including the one that only flips
            // generar.
            if (valuePopOver) {
                addShowPopOver(chart, decimalFormat, pop, label);
            }
            if (extras) {
                addExtras(chart, decimalFormat, pop, label);
            }
            chartBuilder.analizeCollisionHover();
        });
    }

    @Override
    public XYChart<String, Number> getChart() {
        return chart;
    }

    @Override
    public TableView<TableViewData> getTabla() {
        return tabla;
    }

    /**
     * Selecting the first tab moves to the chart, and the tab listener may then run procesar.
     */
    @Override
    public void selectChart() {
        tabPane.getSelectionModel().selectFirst();
    }

    /**
     * Toggles the settings menu on the FX thread. A child count of 1 means only the chart is in
     * hboxGrafica, so the menu is added and its reset-colors button takes focus; any other count
     * removes it. The settings button stays in step with this by reading the container before it
     * acts.
     */
    @Override
    public void menu() {
        Platform.runLater(() -> {
            if (menu == null) {
                createMenu();
            }
            if (hboxGrafica.getChildren().size() == 1) {
                hboxGrafica.getChildren().add(menu);
                menu.getBotonReiniciarColores().requestFocus();
            } else {
                hboxGrafica.getChildren().remove(menu);
            }
        });

    }

    /**
     * Returns the same table as getTabla.
     */
    @Override
    public TableView<TableViewData> getTable() {
        return tabla;
    }

    @Override
    public CategoryAxis getCategoryAxis() {
        return categoryAxis;
    }

    @Override
    public HBox getToolBar() {
        return hboxMenu;
    }

    @Override
    public HBox getChartContainer() {
        return hboxGrafica;
    }

    @Override
    public Modo getLastModo() {
        return lastmodo;
    }

    @Override
    public ChartBuilder getChartBuilder() {
        return chartBuilder;
    }

    @Override
    public NumberAxis getNumberAxis() {
        return numberAxis;
    }

    @Override
    public ChartDatePicker getPicker() {
        return datePicker;
    }

    @Override
    public boolean isPorHoras() {
        return porHoras;
    }

    @Override
    public void setPorHoras(boolean porHoras) {
        this.porHoras = porHoras;
    }

    @Override
    public boolean isAnimaciones() {
        return animaciones;
    }

    @Override
    public ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> getChartValue() {
        return chartValue;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    /**
     * The pane itself is the root added to the host window.
     */
    @Override
    public Pane getRoot() {
        return this;
    }

    @Override
    public TabPane getTabPaneContenido() {
        return tabPane;
    }

    @Override
    public JFrame getMainFrame() {
        return mainFrame;

    }

    @Override
    public DecimalFormat getPattern() {
        return decimalFormat;
    }

    @Override
    public SimpleBooleanProperty getProperty() {
        return generar;
    }

    /**
     * True only when MESES is selected in the mode choice box.
     */
    public boolean isPorMeses() {
        if (choiceBoxModo.getSelectionModel().getSelectedItem() == Modo.MESES) {
            return true;
        }
        return false;
    }

    public ChoiceBox<Integer> getChoiceDia() {
        return choiceDia;
    }

    /**
     * Casts the selected credit tab and returns its enumerator. This needs a tab to be selected,
     * and every tab in tabPaneModo must be a TabEnumerator, which holds for the three added in the
     * constructor.
     */
    public CreditoProveedor getSeleccion() {
        return  ((TabEnumerator<CreditoProveedor>) tabPaneModo.getSelectionModel().getSelectedItem()).getEnumerator();
    
    }

    public ChoiceBox<Modo> getChoiceBoxModo() {
        return choiceBoxModo;
    }
   
}
