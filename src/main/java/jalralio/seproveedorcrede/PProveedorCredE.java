/*
 * Builds a supplier-credit statistics panel that embeds a JavaFX view inside a Swing PanelElement
 * and turns query results from EstadisticaController into charts, tables, PDF prints and Excel
 * files. The constructor creates the controller and the JFXPanel. constructorFX must then run: it
 * derives the number pattern, builds the InterfazProveedor, the PDF and Excel builders and the
 * scene, and ties generarProperty to buscar. buscar runs a background worker that fills the
 * interface's data, dataTime, dataExtra or dataTimeExtra collections, chosen by the selected tab
 * (ABONO, RECIBIDO or ABONO_RECIBIDO) and the grouping mode, and then asks the interface to
 * process them. getExcel, getPrint and isEmpty later read those same collections, so every export
 * reflects the last search, while procesarPermisos shows or hides the three tabs from the panel's
 * permitted actions.
 */
package jalralio.seproveedorcrede;

import com.sun.javafx.PlatformUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;

import javax.persistence.EntityManagerFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdesktop.application.Action;

import jalralio.selemento.FxElement;
import jalralio.selemento.PanelElement;
import jalralio.seproveedorcrede.fx.InterfazProveedor;
import jalralio.seventase.fx.FXNotSupportedHelper;
import jalralio.seventase.reportes.ExcelBuilder;
import jalralio.seventase.reportes.InterfazFX;
import jalralio.seventase.reportes.ObjetoBuilder;
import jalralio.seventase.reportes.PDFBuilder;
import jalralio.seventase.reportes.ReportBuilder;
import jalralio.seventase.reportes.SimpleObjetoBimestral;
import jalralio.seventase.reportes.SimpleObjetoMensual;
import jalralio.seventase.reportes.SimpleObjetoSemanal;
import jalralio.seventase.reportes.SimpleObjetoSemestral;
import jalralio.seventase.reportes.SimpleObjetoTiempo;
import jalralio.seventase.reportes.SimpleObjetoTrimestral;
import jalralio.smodulos.controller.ConcentradorController;
import jalralio.smodulos.controller.EstadisticaController;
import jalralio.smodulos.controller.MonedaController;
import jalralio.sutil.com.GlassPaneWorker;
import jalralio.sutil.fx.chart.ChartEngine;
import jalralio.sutil.fx.css.JavaFXCssUtil;
import jalralio.sutil.fx.util.Enumerators;
import jalralio.system.CurrencySystem;

/**
 * Holds the state the methods hand to each other. pattern is computed once in constructorFX and
 * returned by getPattern. interfaz owns every collection the worker fills and the exporters read.
 * worker keeps the last background search so buscar can tell whether one is still running.
 * currency is public and true by default; it decides whether a pattern from CurrencySystem may
 * replace the controller's one, and only has an effect if it is set before constructorFX runs.
 */
public class PProveedorCredE extends PanelElement implements FxElement , ReportBuilder {
    
    /* FX ELEMENTS */
    EstadisticaController           estadisticaController;
    // Sistema del Controlador.

    JFXPanel                        panelFX;
    // Contenedor de JavaFX.
    
    Scene                           scene;
    // La escena de JavaFX.

    InterfazProveedor                 interfaz;
    // Interfaz de la aplicación.

    SimpleBooleanProperty           generarProperty = new SimpleBooleanProperty(false);
    // Propiedad para Generar una nueva gráfica.
    
    String                          pattern;
    // Formato del String.

    public boolean                  currency = true;
    // Manejo de Moneda.

    /* UTILIDADES */
    ConcentradorController          concentradorController;
    // Controlador para el Modelo Concentrador.

    MonedaController                monedaController;
    // Controlador de Moneda.
    
    PDFBuilder                      pdfBuilder;
    // Generador de estadisticas PDF.
    
    ExcelBuilder                    excelBuilder;
    // Generador de estadisticas Excel.
    
    /* WORKERS */
    GlassPaneWorker                 worker;
    // Hilo secundario.
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Constructor y demás.
 *
 */    
    public PProveedorCredE() {
        
        /* Elementos Swing */
        initComponents();
        
        /* Parte JavaFx */
        try {
            
            // The controller is created here rather than in constructorFX, so it exists for
            // initEntityManagerFactory and constructorFX whichever runs first. Constructing the
            // JFXPanel also starts the JavaFX runtime, which the Scene and the Platform.runLater
            // calls later in this class rely on.
            this.estadisticaController          = new EstadisticaController();
            // Inicializamos el Sistema Controlador.
            
            this.panelFX                        = new JFXPanel();
            // Construimos el JFXPanel.
               
            JavaFXCssUtil.checkEnvironment();
            // Verificamos el entorno de estilos de JavaFX.
            
        } catch(Exception ex) {
            // Any exception is printed and logged at SEVERE and the constructor still returns
            // normally, leaving null whichever fields were not yet assigned.
            System.out.println("Estadisticas > SEProveedorCredE > Constructor: " + ex.getMessage());
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Must run after the constructor and before any search, export or permission check, because it
     * creates interfaz, both builders and the scene that those methods use.
     */
    @Override
    public void constructorFX() {   
        // The JFXPanel is added before the Windows check, so it sits in the centre of the
        // BorderLayout (the default for add without a constraint) even when the method returns
        // early.
        this.add(this.panelFX);
        // Agregamos el JFXPanel al Panel.
        
        if (PlatformUtil.isWindows() && !PlatformUtil.isWinVistaOrLater()) {
            // On a Windows older than Vista the method stops here, so pattern, interfaz, the
            // builders and the scene stay null and no listener is attached to generarProperty.
            FXNotSupportedHelper.setNotSupporte(this);
            // Si el usuario emplea una versión antigua de Windows
            // se le informará que no es compatible con JavaFX.
            return;
        }
        
        // Every step after the early return shares one try, so an exception at any step leaves the
        // later fields unset; for example, if getPattern throws, interfaz and both builders are
        // never built.
        try {
            
            // The controller's prefix is joined to a fixed two-decimal grouping, with the characters
            // that patterns reserve quoted. If getPattern returns "$", the pattern is "$ #,##0.00"
            // and 1234.5 is shown as "$ 1,234.50"; "S/." gives "S/'.' #,##0.00" and "S/. 1,234.50".
            this.pattern = this.estadisticaController.getPattern().replaceAll("([0-9#,.;%\u2030\u00a4])", "'$1'") + " #,##0.00";
            // Obtenemos el patron.

            if(this.currency) //puede acceder a monedas?
                if( CurrencySystem.getSimplePattern() != null && !CurrencySystem.getSimplePattern().isEmpty() ) {
                    // When currency is true and CurrencySystem gives a non-null, non-empty simple
                    // pattern, it replaces the derived pattern entirely, including the " #,##0.00"
                    // suffix. The null test comes before isEmpty, so a null pattern keeps the
                    // controller's one.
                    this.pattern = CurrencySystem.getSimplePattern();
                    System.out.println("Pattern: " + this.pattern);
                }
                    
            
            // The same final pattern feeds the interface's formatter and both builders, so screen,
            // PDF and Excel show amounts with one prefix and grouping. An invalid pattern makes
            // DecimalFormat throw IllegalArgumentException, which the catch below logs, and the
            // interface is then never built.
            DecimalFormat   formatter           = new DecimalFormat(this.pattern); // Generamos el DecimalFormat.
            String          nombreEmpresa       = this.estadisticaController.getNombreEmpresa(); // Obtenemos el nombre de la empresa.

            // The interface receives generarProperty, the same property whose changes call buscar
            // below, together with the main frame.
            this.interfaz                       = new InterfazProveedor(this.generarProperty, formatter, this.getMainFrame());
            // Inicializamos la Interfaz.

            this.pdfBuilder                     = new PDFBuilder(nombreEmpresa, (byte) 5, this.pattern);
            // Inicializamos el Constructor PDF.
            
            this.excelBuilder                   = new ExcelBuilder(nombreEmpresa, (byte) 5, this.pattern);
            // Inicializamos el Constructor Excel.
            
            this.scene                          = new Scene(this.interfaz, Color.WHITE);
            // Creamos una instancia de la Escena.
            
            this.panelFX.setScene(this.scene);
            // Insertamos la escena en el JFXPanel.
        
            this.generarProperty.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                // The listener is registered last, after the scene is set, so a change can only
                // reach buscar once interfaz and the builders exist. As a ChangeListener it fires
                // only when the value actually changes, so both false-to-true and true-to-false
                // start a search, and setting the value it already holds starts none.
                System.out.println("buscando");
                buscar(); // Metodo para el Motor de Gráficas.
            });
            
        } catch(Exception ex) {
            System.out.println("Estadisticas > SEProveedorCredE > ConstructorFX: " + ex.getMessage());
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Passes the persistence factory to the controller that runs every query in createWorker; a
     * failure is only printed and logged.
     */
    @Override
    public void initEntityManagerFactory(EntityManagerFactory emf) {
        try {
            this.estadisticaController   .setEntityManagerFactory(emf);
        } catch(Exception ex) {
            System.out.println("Estadisticas > SEProveedorCredE > EMF: " + ex.getMessage());
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Motor
 *
 */
    
    
    /**
     * Método que recibe un mensaje si no se encontro información en la búsqueda.
     */
    private void noData() {
        // Called from inside the worker after the collection for the selection has been cleared.
        // showMessageDialog is modal, so the search waits here until the user closes the message.
        // Only after that is drop queued with runLater, so it runs on the JavaFX thread that owns
        // the interface's nodes.
        JOptionPane.showMessageDialog(this.getMainFrame(), "No se encontro información, intenta con fechas diferentes.");
        Platform.runLater(() -> this.interfaz.drop());
    }
    
    /**
     * Método que crea el hilo secundario para la generacion de Gráficas y Tablas.
     */
    public void createWorker() {
        // Only builds the worker; buscar starts it. When it runs, doInBackground reads the tab
        // selection, the dates and the mode from interfaz. It replaces the matching collection
        // with fresh query results, then calls interfaz.procesar and returns null.
        this.worker = new GlassPaneWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                
                // Both flags are set before any query runs, so they are true even when the search
                // finds nothing.
                interfaz.generatedChart = true;
                interfaz.generatedTable = true;
                
                // The mode is recorded before the queries, so changing the choice box while they
                // run does not alter lastmodo for this search.
                interfaz.lastmodo = interfaz.choiceBoxModo.getSelectionModel().getSelectedItem();
                // Obtenemos el modo seleccionado al momento de generar la gráfica.
                
                interfaz.setPorHoras();
                // Manejamos el parametro 'porHoras' para acceder al método.
                
                System.out.println("Credito: " + interfaz.getSeleccion());
                
                // A range that starts and ends on the same day always takes the hourly branch in
                // every case below, whatever the mode. The message appears only if the user picked
                // another mode; for example, a one-day range with MESES shows it and then loads
                // the hourly series.
                if(interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal())) {
                    if(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem() != Enumerators.Modo.HORAS) {
                        JOptionPane.showMessageDialog(PProveedorCredE.this.getMainFrame(), "La gráfica se generará por horas por ser la fecha inicial igual a la fecha final.");
                    }
                }

                
                // Each case chooses between two stores. The hourly ones (dataTime per selection,
                // dataTimeExtra for the combined view) are used when the range is one day or HORAS
                // is chosen; otherwise the day-based ones are used (data per selection,
                // dataExtra). Inside the day-based branch, AUTOMATICO, DIAS, SEMANAS and MESES
                // share the plain query, BIMESTRES, TRIMESTRES and SEMESTRES share the Mes query,
                // and ANIOS uses the Anio query.
                switch(interfaz.getSeleccion()) {
                    
                    // The list for the current selection is cleared before the query, so an empty
                    // result leaves it empty instead of holding the previous search's rows.
                    case ABONO:
                        System.out.println("Otorgado");
                        if(interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal()) || interfaz.getChoiceBoxModo().getSelectionModel().getSelectedItem() == Enumerators.Modo.HORAS) {
                            interfaz.dataTime.get(interfaz.getSeleccion()).clear();
                            
                            // The same two dates go unchanged to every query in this method; how
                            // rows are bucketed is decided by which controller method is called.
                            ArrayList<EstadisticaController.DataTime> abonosTime = estadisticaController.getAbonoProveedoresTime(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                            if(abonosTime.isEmpty())
                                noData();
                            else
                                interfaz.dataTime.get(interfaz.getSeleccion()).addAll(abonosTime);
                        } else {
                            interfaz.data.get(interfaz.getSeleccion()).clear();
                            
                            // HORAS never reaches this switch, because the branch above already
                            // takes it, so it would fall under default and load nothing.
                            switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                case DIAS:
                                case SEMANAS:
                                case MESES:   {
                                        
                                        ArrayList<EstadisticaController.Data> abonoAProveedores = estadisticaController.getAbonoProveedores(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(abonoAProveedores.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(abonoAProveedores);
                                        
                                    }
                                    break;
                                // BIMESTRES, TRIMESTRES and SEMESTRES all receive the same monthly
                                // query result here. They differ only later, when getExcel and
                                // getPrint choose getBimestres, getTrimestres or getSemestres to
                                // group it.
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:  {
                                        
                                        ArrayList<EstadisticaController.Data> abonoMes = estadisticaController.getAbonoProveedoresMes(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(abonoMes.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(abonoMes);
                                        
                                    }
                                    break;
                                // ANIOS loads the yearly query here, while getExcel and getPrint
                                // export ANIOS through getMeses together with MESES.
                                case ANIOS:   {
                                        
                                        ArrayList<EstadisticaController.Data> abonoAnio = estadisticaController.getAbonoProveedoresAnio(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(abonoAnio.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(abonoAnio);
                                        
                                    }
                                    break;
                                default:
                                    break;
                            }
                            
                        }
                        break;
                    // RECIBIDO follows ABONO step for step, with the crédito-recibido queries in
                    // place of the abono ones and without the console print.
                    case RECIBIDO: {
                        if(interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal()) || interfaz.getChoiceBoxModo().getSelectionModel().getSelectedItem() == Enumerators.Modo.HORAS) {
                            interfaz.dataTime.get(interfaz.getSeleccion()).clear();
                            
                            ArrayList<EstadisticaController.DataTime> creditosTime = estadisticaController.getCreditoRecibidoProveedorTime(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                            if(creditosTime.isEmpty())
                                noData();
                            else
                                interfaz.dataTime.get(interfaz.getSeleccion()).addAll(creditosTime);
                        } else {
                            interfaz.data.get(interfaz.getSeleccion()).clear();
                            
                            switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                case DIAS:
                                case SEMANAS:
                                case MESES:   {
                                        
                                        ArrayList<EstadisticaController.Data> creditos = estadisticaController.getCreditoRecibidoProveedor(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditos.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(creditos);
                                        
                                    }
                                    
                                    
                                    break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:  {
                                        
                                        ArrayList<EstadisticaController.Data> creditosMes = estadisticaController.getCreditoRecibidoProveedorMes(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditosMes.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(creditosMes);
                                        
                                    }
                                    break;
                                case ANIOS:   {
                                        
                                        ArrayList<EstadisticaController.Data> creditosAnio = estadisticaController.getCreditoRecibidoProveedorAnio(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditosAnio.isEmpty())
                                            noData();
                                        else
                                            interfaz.data.get(interfaz.getSeleccion()).addAll(creditosAnio);
                                        
                                    }
                                    break;
                                default:
                                    break;
                            }
                            
                        }
                        break;
                    }
                    // ABONO_RECIBIDO queries both series over the same range and merges them into
                    // one list. Both hourly queries run before dataTimeExtra is cleared. noData is
                    // shown only when both come back empty, so one empty series still lets the
                    // other be drawn.
                    case ABONO_RECIBIDO: {
                        if(interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal()) || interfaz.getChoiceBoxModo().getSelectionModel().getSelectedItem() == Enumerators.Modo.HORAS) {
                            ArrayList<EstadisticaController.DataTime> creditosTime = estadisticaController.getCreditoRecibidoProveedorTime(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                            ArrayList<EstadisticaController.DataTime> abonosTime = estadisticaController.getAbonoProveedoresTime(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                            interfaz.dataTimeExtra.clear();
                            
                            if(creditosTime.isEmpty() && abonosTime.isEmpty())
                                noData();
                            else {
                                // Each hourly row becomes a DataNameTime that keeps its amount and
                                // time: index 0 and name Creditos for credits, index 1 and Abonos
                                // for abonos, with credits appended first. With 2 credit rows and
                                // 3 abono rows, dataTimeExtra holds 5 entries, the first 2 with
                                // index 0.
                                interfaz.dataTimeExtra.addAll(creditosTime.stream().map(i -> new EstadisticaController.DataNameTime(0, "Creditos", i.getDinero(), i.getTime())).collect(Collectors.toCollection(ArrayList::new)));
                                interfaz.dataTimeExtra.addAll(abonosTime.stream().map(i -> new EstadisticaController.DataNameTime(1, "Abonos", i.getDinero(), i.getTime())).collect(Collectors.toCollection(ArrayList::new)));
                            }
                        } else {
                            // Unlike the hourly branch, here the list is cleared before the
                            // queries run.
                            interfaz.dataExtra.clear(); // Limpiamos.
                            
                            switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                                case AUTOMATICO:
                                case DIAS:
                                case SEMANAS:
                                case MESES:   {
                                        
                                        ArrayList<EstadisticaController.Data> creditos = estadisticaController.getCreditoRecibidoProveedor(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        ArrayList<EstadisticaController.Data> abonos = estadisticaController.getAbonoProveedores(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditos.isEmpty() && abonos.isEmpty())
                                            noData();
                                        else {
                                            // Same tagging as the hourly branch, using getMoney
                                            // and getDate of the day-based rows: credits get index
                                            // 0 and come first in dataExtra, abonos get index 1.
                                            interfaz.dataExtra.addAll(creditos.stream().map(i -> new EstadisticaController.DataName(0, "Creditos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                            interfaz.dataExtra.addAll(abonos.stream().map(i -> new EstadisticaController.DataName(1, "Abonos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                        }
                                    }
                                break;
                                case BIMESTRES:
                                case TRIMESTRES:
                                case SEMESTRES:  {
                                        
                                        ArrayList<EstadisticaController.Data> creditosMes = estadisticaController.getCreditoRecibidoProveedorMes(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        ArrayList<EstadisticaController.Data> abonosMes = estadisticaController.getAbonoProveedoresMes(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditosMes.isEmpty() && abonosMes.isEmpty())
                                            noData();
                                        else {
                                            interfaz.dataExtra.addAll(creditosMes.stream().map(i -> new EstadisticaController.DataName(0, "Creditos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                            interfaz.dataExtra.addAll(abonosMes.stream().map(i -> new EstadisticaController.DataName(1, "Abonos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                        }
                                    }
                                    break;
                                case ANIOS:   {
                                        
                                        ArrayList<EstadisticaController.Data> creditosAnio = estadisticaController.getCreditoRecibidoProveedorAnio(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        ArrayList<EstadisticaController.Data> abonosAnio = estadisticaController.getAbonoProveedoresAnio(interfaz.getFechaInicial(), interfaz.getFechaFinal());
                                        if(creditosAnio.isEmpty() && abonosAnio.isEmpty())
                                            noData();
                                        else {
                                            interfaz.dataExtra.addAll(creditosAnio.stream().map(i -> new EstadisticaController.DataName(0, "Creditos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                            interfaz.dataExtra.addAll(abonosAnio.stream().map(i -> new EstadisticaController.DataName(1, "Abonos", i.getMoney(), i.getDate())).collect(Collectors.toCollection(ArrayList::new)));
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        
                        
                        break;
                    }
                    // Any other selection only prints its name; procesar is still called below
                    // with no collection changed.
                    default:
                        System.out.println(interfaz.getSeleccion().toString());
                        break;
                }
                
                // Reached on every path, including after noData, so the interface always
                // re-processes whatever the collections hold now. It runs on the same thread as
                // the queries above.
                interfaz.procesar();
                
                return null;
            }
        };
    }
    
    /**
     * Runs both from the Swing action and from every change of generarProperty. Trace: the first
     * call finds worker null and builds one; a call while it runs sees STARTED and returns; once
     * it has finished, isDone is true and a fresh worker replaces it. A worker that was created
     * but is still PENDING passes all three checks and is executed.
     */
    @Action
    public void buscar() {
        /*
         * Crea un nuevo worker si no existe o si ya terminó;
         * si sigue en ejecución no hace nada.
         */
        if(worker == null) 
            createWorker();
        else if(worker.isDone())
            createWorker();
        else if(worker.getState() == SwingWorker.StateValue.STARTED)
            return;
        
        // The colour is a light grey with alpha 180 of 255, about 70 % opaque. It is passed with
        // the main frame and the waiting message, and the last argument is null.
        worker.execute(new java.awt.Color(235, 235, 235, 180), getMainFrame(), "Creando Estadísticas, espere un momento por favor.", null);
    }
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Archivos (excel, jasperprint)
 * 
 */
    
    @Override
    public File getExcel(File destino) {
        // Writes the Excel report for the current tab into destino and returns the File that the
        // builder returns. The data follows the selection: data or dataTime for the single tabs,
        // dataExtra or dataTimeExtra for the combined one. The grouping follows the hourly flag
        // first and then the mode in the choice box at export time, not lastmodo.
        Enumerators.CreditoProveedor seleccion = interfaz.getSeleccion();
        
        switch(interfaz.getSeleccion()) {
            case ABONO:
            case RECIBIDO:
                
                // ABONO maps to 1 and RECIBIDO to 0. This number goes to every non-hourly builder
                // call for the single tabs, while the combined tab always passes 1.
                int modo = interfaz.getSeleccion() == Enumerators.CreditoProveedor.ABONO ? 1 : 0;
                
                // isPorHoras is checked before the choice box. The search sets porHoras and a tab
                // change sets it again from that tab's own dates, so the hourly export follows the
                // hourly chart even if the user later changes the mode.
                if(interfaz.isPorHoras())
                    return excelBuilder.buildReportePorHoras(interfaz.dataTime.get(seleccion), destino, ((seleccion == Enumerators.CreditoProveedor.ABONO) ? "Abonos a Proveedores" : "Crédito Recibido Proveedores"));
                else {
                    // The choice box is read at export time, so changing the mode after a search
                    // regroups the same stored rows without a new query.
                    switch( interfaz.choiceBoxModo.getSelectionModel().getSelectedItem() ) {
                        case HORAS: return excelBuilder.buildReportePorHoras(interfaz.dataTime.get(seleccion), destino, ((seleccion == Enumerators.CreditoProveedor.ABONO) ? "Abonos a Proveedores" : "Crédito Recibido Proveedores"));
                        case AUTOMATICO:  {
                            // AUTOMATICO derives the grouping from the stored rows instead of the
                            // choice box. The dates are made distinct and sorted, so the first and
                            // last are the earliest and latest; with rows on day 3, day 3 and day
                            // 10 of a month, fechas is [day 3, day 10] and ChartEngine.getModo
                            // receives those two days.
                            ArrayList<LocalDate> fechas = interfaz.data.get(interfaz.getSeleccion()).stream().map(i -> i.getDate()).distinct().sorted().collect(Collectors.toCollection(ArrayList::new));
                            
                            // With zero or one distinct date there is no span to measure, so the
                            // weekly report is built.
                            if(fechas.size() > 1) {
                                
                                Enumerators.Modo modoAutomatico = ChartEngine.getModo(fechas.get(0), fechas.get(fechas.size()-1));
                                // A mode from getModo that none of these cases lists leaves this
                                // switch, and through the following breaks the method ends at the
                                // final return.
                                switch(modoAutomatico) {
                                    case DIAS:
                                    case SEMANAS: {
                                            ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanas(interfaz.data.get(interfaz.getSeleccion()));
                                            return excelBuilder.buildReporteSemanal(semanas, destino, modo);
                                        }
                                    case MESES:
                                    case ANIOS:   {
                                            ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMeses(interfaz.data.get(interfaz.getSeleccion()));
                                            return excelBuilder.buildReporteMensual(meses, destino, modo);
                                        }
                                    case BIMESTRES: {
                                            ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestres(interfaz.data.get(interfaz.getSeleccion()));
                                            return excelBuilder.buildReporteBimestral(bimestres, destino, modo);
                                    }
                                    case TRIMESTRES: {
                                            ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestres(interfaz.data.get(interfaz.getSeleccion()));
                                            return excelBuilder.buildReporteTrimestral(trimestres, destino, modo);
                                    }
                                    case SEMESTRES: {
                                            ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestres(interfaz.data.get(interfaz.getSeleccion()));
                                            return excelBuilder.buildReporteSemestral(semestres, destino, modo);
                                    }
                                }
                                break;
                            } else {
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanas(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteSemanal(semanas, destino, modo);
                            }
                            
                        }
                        case DIAS:
                        case SEMANAS:  {
                                // DIAS and SEMANAS both export the weekly layout built by
                                // getSemanas; this method has no separate daily layout.
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanas(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteSemanal(semanas, destino, modo);
                            }
                        case MESES:
                        case ANIOS:  {
                                ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMeses(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteMensual(meses, destino, modo);
                            }
                        case BIMESTRES: {
                                ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestres(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteBimestral(bimestres, destino, modo);
                        }
                        case TRIMESTRES: {
                                ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestres(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteTrimestral(trimestres, destino, modo);
                        }
                        case SEMESTRES: {
                                ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestres(interfaz.data.get(interfaz.getSeleccion()));
                                return excelBuilder.buildReporteSemestral(semestres, destino, modo);
                        }
                    }
                }
                break;
            // The combined tab uses the ConNombre groupers, which read the tagged DataName rows,
            // so each exported row keeps its Creditos or Abonos name.
            case ABONO_RECIBIDO:
                if(interfaz.isPorHoras())
                    return excelBuilder.buildReportePorHorasNombre(interfaz.dataTimeExtra, destino, "Abonos / Créditos Recibidos Proveedores");
                else {
                    switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                        case HORAS: return excelBuilder.buildReportePorHorasNombre(interfaz.dataTimeExtra, destino, "Abonos / Créditos Recibidos Proveedores");
                        case AUTOMATICO:  {
                            // Same automatic choice as for the single tabs, but over dataExtra, so
                            // dates from both series count toward the span.
                            ArrayList<LocalDate> fechas = interfaz.dataExtra.stream().map(i -> i.getDate()).distinct().sorted().collect(Collectors.toCollection(ArrayList::new));
                            
                            if(fechas.size() > 1) {
                                
                                Enumerators.Modo modoAutomatico = ChartEngine.getModo(fechas.get(0), fechas.get(fechas.size()-1));
                                switch(modoAutomatico) {
                                    case DIAS:
                                    case SEMANAS: {
                                            ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanasConNombre(interfaz.dataExtra);
                                            return excelBuilder.buildReporteSemanal(semanas, destino, 1);
                                        }
                                    case MESES:
                                    case ANIOS:   {
                                            ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMesesConNombre(interfaz.dataExtra);
                                            return excelBuilder.buildReporteMensual(meses, destino, 1);
                                        }
                                    case BIMESTRES: {
                                            ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestresConNombre(interfaz.dataExtra);
                                            return excelBuilder.buildReporteBimestral(bimestres, destino, 1);
                                    }
                                    case TRIMESTRES: {
                                            ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestresConNombre(interfaz.dataExtra);
                                            return excelBuilder.buildReporteTrimestral(trimestres, destino, 1);
                                    }
                                    case SEMESTRES: {
                                            ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestresConNombre(interfaz.dataExtra);
                                            return excelBuilder.buildReporteSemestral(semestres, destino, 1);
                                    }
                                }
                                break;
                            } else {
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanasConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteSemanal(semanas, destino, 1);
                            }
                            
                        }
                        case DIAS:
                        case SEMANAS:  {
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanasConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteSemanal(semanas, destino, 1);
                            }
                        case MESES:
                        case ANIOS:  {
                                ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMesesConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteMensual(meses, destino, 1);
                            }
                        case BIMESTRES: {
                                ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestresConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteBimestral(bimestres, destino, 1);
                        }
                        case TRIMESTRES: {
                                ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestresConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteTrimestral(trimestres, destino, 1);
                        }
                        case SEMESTRES: {
                                ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestresConNombre(interfaz.dataExtra);
                                return excelBuilder.buildReporteSemestral(semestres, destino, 1);
                        }
                    }
                }
                break;
        }
        // Reached only when no branch returned, for instance with an unknown selection or an
        // automatic span whose mode is not listed. It builds destino's absolute path with .xls
        // appended and writes nothing itself.
        return new File(destino.getAbsolutePath() + ".xls");
    }

    /**
     * Builds the JasperPrint for the current tab from the chart container and the stored rows.
     * Unlike getExcel, AUTOMATICO goes straight to the weekly report without measuring the span,
     * and every non-hourly builder call passes 0.
     */
    @Override
    public JasperPrint getPrint() {
        // The menu is removed only while the container has more than one child, so the node passed
        // to ChartEngine.getInputStream below does not contain it. It is not put back here.
        if(interfaz.getChartContainer().getChildren().size() > 1)
            interfaz.getChartContainer().getChildren().remove(interfaz.menu);
        
        // selectChart runs before the container is read, so the capture reflects the chart chosen
        // in Swing.
        interfaz.selectChart(); // Obtenemos la gràfica elegida en Swing.
        Node node = interfaz.getChartContainer();
        // Node que contiene el grafico y la tabla para resaltar.

        Enumerators.CreditoProveedor seleccion = interfaz.getSeleccion();
        
        switch(interfaz.getSeleccion()) {
            case ABONO:
            case RECIBIDO:
                // The hourly rows are converted to SimpleObjetoTiempo. The title is chosen by the
                // selection, as in getExcel, and the selection's own name is passed as well.
                if(interfaz.isPorHoras()) {
                    ArrayList<SimpleObjetoTiempo> data = ObjetoBuilder.toSimpleObjetoTiempo(interfaz.dataTime.get(seleccion));
                    return pdfBuilder.buildJasperPrintHoras(estadisticaController.getLogo(), ChartEngine.getInputStream(node), (seleccion == Enumerators.CreditoProveedor.ABONO ? "Abonos a Proveedores" : "Crédito Recibido Proveedores"), interfaz.getSeleccion().toString(), data);
                } else {
                    switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                        case HORAS: {
                                ArrayList<SimpleObjetoTiempo> data = ObjetoBuilder.toSimpleObjetoTiempo(interfaz.dataTime.get(seleccion));
                                return pdfBuilder.buildJasperPrintHoras(estadisticaController.getLogo(), ChartEngine.getInputStream(node), (seleccion == Enumerators.CreditoProveedor.ABONO ? "Abonos a Proveedores" : "Crédito Recibido Proveedores"), interfaz.getSeleccion().toString(), data);
                            }
                        case AUTOMATICO:
                        case DIAS:
                        case SEMANAS:  {
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanas(interfaz.data.get(interfaz.getSeleccion()));
                                return pdfBuilder.buildJasperPrintSemanal(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, semanas);
                            }
                        case MESES:
                        case ANIOS:  {
                                ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMeses(interfaz.data.get(interfaz.getSeleccion()));
                                return pdfBuilder.buildJasperPrintMensual(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, meses);
                            }
                        case BIMESTRES: {
                                ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestres(interfaz.data.get(interfaz.getSeleccion()));
                                return pdfBuilder.buildJasperPrintBimestral(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, bimestres);
                        }
                        case TRIMESTRES: {
                                ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestres(interfaz.data.get(interfaz.getSeleccion()));
                                return pdfBuilder.buildJasperPrintTrimestral(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, trimestres);
                        }
                        case SEMESTRES: {
                                ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestres(interfaz.data.get(interfaz.getSeleccion()));
                                return pdfBuilder.buildJasperPrintSemestral(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, semestres);
                        }
                    }
                    
                }
                break;
            // The combined hourly rows go through toSimpleObjetoTiempoName, which reads the tagged
            // DataNameTime list. For the day-based groupings, the weekly print uses the plain
            // buildJasperPrintSemanal, while monthly and longer ones use the ConNombre variants.
            case ABONO_RECIBIDO:
                if(interfaz.isPorHoras()) {
                    ArrayList<SimpleObjetoTiempo> tiempo = ObjetoBuilder.toSimpleObjetoTiempoName(interfaz.dataTimeExtra);
                    return pdfBuilder.buildJasperPrintHoras(estadisticaController.getLogo(), ChartEngine.getInputStream(node), "Abonos / Créditos Recibidos Proveedores", interfaz.getSeleccion().toString(), tiempo);
                } else {
                    switch(interfaz.choiceBoxModo.getSelectionModel().getSelectedItem()) {
                        case HORAS: {
                                ArrayList<SimpleObjetoTiempo> tiempo = ObjetoBuilder.toSimpleObjetoTiempoName(interfaz.dataTimeExtra);
                                return pdfBuilder.buildJasperPrintHoras(estadisticaController.getLogo(), ChartEngine.getInputStream(node), "Abonos / Créditos Recibidos Proveedores", interfaz.getSeleccion().toString(), tiempo);
                            }
                        case AUTOMATICO:
                        case DIAS:
                        case SEMANAS:  {
                                ArrayList<SimpleObjetoSemanal> semanas = ObjetoBuilder.getSemanasConNombre(interfaz.dataExtra);
                                return pdfBuilder.buildJasperPrintSemanal(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, semanas);
                            }
                        case MESES:
                        case ANIOS:  {
                                ArrayList<SimpleObjetoMensual> meses = ObjetoBuilder.getMesesConNombre(interfaz.dataExtra);
                                return pdfBuilder.buildJasperPrintMensualConNombre(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, meses);
                            }
                        case BIMESTRES: {
                                ArrayList<SimpleObjetoBimestral> bimestres = ObjetoBuilder.getBimestresConNombre(interfaz.dataExtra);
                                return pdfBuilder.buildJasperPrintBimestralConNombre(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, bimestres);
                        }
                        case TRIMESTRES: {
                                ArrayList<SimpleObjetoTrimestral> trimestres = ObjetoBuilder.getTrimestresConNombre(interfaz.dataExtra);
                                return pdfBuilder.buildJasperPrintTrimestralConNombre(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, trimestres);
                        }
                        case SEMESTRES: {
                                ArrayList<SimpleObjetoSemestral> semestres = ObjetoBuilder.getSemestresConNombre(interfaz.dataExtra);
                                return pdfBuilder.buildJasperPrintSemestralConNombre(estadisticaController.getLogo(), ChartEngine.getInputStream(node), 0, semestres);
                        }
                    }
                    
                }
                break;
        }
        // Null comes back whenever no branch above returned a print, such as for a selection other
        // than the three handled.
        return null;
    }
    
    /**
     * Acción que genera el correo y lo envía vía email.
     */
    @Action
    public void email() {
        this.executeEmail();
    }
    
    /**
     * Acción que genera el archivo PDF.
     */
    @Action
    public void pdf() {
        this.buildPDF();
    }
    
    /**
     * @see #showPDF()
     */
    @Action
    public void verpdf() {
        this.showPDF();
    }
    
    /**
     * @see #buildExcel()
     */
    @Action
    public void excel() {
        this.buildExcel();
    }
    
    /**
     * @see #executePrint()
     */
    @Action
    public void imprimir() {
        this.executePrint();
    }
    
   /**
    * @see #buildPicture()
    */
    @Action
    public void png() {
        this.buildPicture();
    }
    
    /**
     * Método para configurar el ModuloEstadisticas.
     */
    @Action
    public void configurar() {
        this.interfaz.menu();
    }
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Utilidades
 *
 */
   
    /**
     * Método accionado por sus componentes Swing.
     * Elimina toda la información generada hasta dicho momento.
     */
    @Action
    public void limpiar() {
        // All four collections are cleared on the JavaFX thread through runLater, which returns at
        // once, so the confirmation dialog below can appear before the clearing has run. Every key
        // of data and dataTime is emptied, not only the current selection, and drop then resets
        // the view; System.gc only requests a collection.
        Platform.runLater(() -> { 
            interfaz.data.keySet().forEach(key -> {
                interfaz.data.get(key).clear();
            });
            interfaz.dataExtra.clear();
            interfaz.dataTime.keySet().forEach(key -> {
                interfaz.dataTime.get(key).clear();
            });
            interfaz.dataTimeExtra.clear();
            interfaz.drop();
            System.gc();
        });
        
        JOptionPane.showMessageDialog(this.getMainFrame(), "Los datos de la gráfica y tabla se han eliminado.");
    }
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Estado y permisos
 *
 */
     
    /**
     * 
     * Booleano que nos indica si el PanelElement no contiene datos
     * generados en el JFXPanel del ModuloEstadisticas para la
     * selección actual.
     * 
     * @return Boleano que indica si el panel está vacío.
     */
    @Override
    public boolean isEmpty() {
        // The collections consulted are the ones the chart and the table draw from: the hourly
        // ones (dataTime, dataTimeExtra) when the range is a single day, else the day-based ones
        // (data for ABONO and RECIBIDO, dataExtra for the combined view). An unknown selection
        // counts as not empty.
        boolean empty = false;
        
        switch(interfaz.getSeleccion()) {
            case ABONO:
            case RECIBIDO: {
                empty = interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal()) ? interfaz.dataTime.get(interfaz.getSeleccion()).isEmpty() : interfaz.data.get(interfaz.getSeleccion()).isEmpty();
                break;
            }
            case ABONO_RECIBIDO: {
                empty = interfaz.getFechaInicial().isEqual(interfaz.getFechaFinal()) ? interfaz.dataTimeExtra.isEmpty() : interfaz.dataExtra.isEmpty();
                break;
            }
            default:
                empty = false;
                break;
        }
        
        return empty;
    }

    /**
     * Acción sin cuerpo; su nombre se usa como permiso en procesarPermisos().
     */
    @Action
    public void tabRecibido() {
    }
    
    /**
     * Acción sin cuerpo; su nombre se usa como permiso en procesarPermisos().
     */
    @Action
    public void tabAbono() {
    }
    
    /**
     * Acción sin cuerpo; su nombre se usa como permiso en procesarPermisos().
     */
    @Action
    public void tabRecibidoAbono() {
    }
    
    
/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Añadido Visual
 *
 */    
    
    /**
     * Inicialización de los componentes Swing.
     */
    private void initComponents() {
        // The panel is non-opaque so its parent shows through, and its BorderLayout makes panelFX,
        // added without a constraint in constructorFX, fill the centre.
        setOpaque(false);
        setLayout(new BorderLayout());
    }
    
    /**
     * Runs each time the panel is selected, so tab visibility follows the current action list. It
     * reads interfaz, which exists only after constructorFX has built it.
     */
    @Override
    public void onSelected() {
        
        /*
         * Reconfigura los añadidos visuales del panel dependiendo
         * de las acciones que le fueron autorizadas.
         */
        procesarPermisos();
    }
    
    /**
     * Método que procesara los permisos del panel y añadira
     * elementos según las acciones que se hayan permitido.
     * 
     */
    public void procesarPermisos() {
        // Each of the three tabs is handled the same way. If its name is in the action list, the
        // tab is added unless the tab pane already holds it, which prevents duplicates; if not, it
        // is removed, which does nothing when it is absent. Because add appends, a tab granted
        // again later appears after the tabs already shown. The names checked are those of the
        // empty tabRecibido, tabAbono and tabRecibidoAbono actions.
        if(this.getListaAcciones().contains("tabRecibido")) {
            if(!interfaz.tabPaneModo.getTabs().contains(interfaz.tabCreditoRecibido))
                interfaz.tabPaneModo.getTabs().add(interfaz.tabCreditoRecibido);
        } else interfaz.tabPaneModo.getTabs().remove(interfaz.tabCreditoRecibido);
        
        if(this.getListaAcciones().contains("tabAbono")) {
            if(!interfaz.tabPaneModo.getTabs().contains(interfaz.tabCreditoAbono))
                interfaz.tabPaneModo.getTabs().add(interfaz.tabCreditoAbono);
        } else interfaz.tabPaneModo.getTabs().remove(interfaz.tabCreditoAbono);
        
        if(this.getListaAcciones().contains("tabRecibidoAbono")) {
            if(!interfaz.tabPaneModo.getTabs().contains(interfaz.tabRecibidoAbono))
                interfaz.tabPaneModo.getTabs().add(interfaz.tabRecibidoAbono);
        } else interfaz.tabPaneModo.getTabs().remove(interfaz.tabRecibidoAbono);
    }
    
    @Override
    public void recuperarFocus()
    {
    }
    
    /**
     * Null until constructorFX has built the interface, and it stays null if that method returned
     * early on an old Windows.
     */
    @Override
    public InterfazFX getInterfaz() {
        return interfaz;
    }

    @Override
    public PanelElement getElement() {
        return this;
    }
    
    /**
     * Returns the pattern settled in constructorFX, the same string given to both builders; it is
     * null if constructorFX stopped before assigning it.
     */
    @Override
    public String getPattern() {
        return pattern;
    }
    
    /**
     * The scene set into panelFX by constructorFX, with interfaz as its root; it is null before
     * then.
     */
    @Override
    public Scene getScene() {
        return scene;
    }
    
}
