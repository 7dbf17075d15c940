/*
 * Fills a single JasperReports design, passing a parameter map and the rows as a JavaBean data
 * source on each call. It returns a JasperPrint that ReportBuilder can export, show, print or
 * mail. The design is compiled from reporte.jrxml on first use and shared by all instances through
 * a static field. The public methods only pick the title, the optional selection text and the Modo
 * whose label becomes the period column header; build assembles the parameters and fills the
 * report.
 */
package jalralio.seventase.reportes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Reportes de JasperReports (reporte.jrxml): la empresa y su logo, el título y la selección,
 * la imagen de la gráfica y la tabla de periodos (con la serie de cada fila si tiene nombre),
 * con los montos en el patrón de moneda.
 */
public class PDFBuilder {

    static JasperReport             reporte;
    // El diseño, compilado la primera vez.

    String                          empresa;
    // Nombre de la empresa.

    String                          pattern;
    // Patrón de moneda de los montos.

    /**
     * empresa: el nombre de la empresa; modulo: el número de módulo del llamador (el panel da 5);
     * pattern: el patrón de moneda. El entero modo de cada reporte es 0 en el panel. Los reportes
     * no usan modulo ni modo.
     */
    public PDFBuilder(String empresa, byte modulo, String pattern) {
        // Only empresa and pattern are kept for the parameter map.
        this.empresa = empresa;
        this.pattern = pattern;
    }

    public JasperPrint buildJasperPrintHoras(byte[] logo, InputStream grafica, String titulo, String seleccion, ArrayList<SimpleObjetoTiempo> datos) {
        // This is the only variant with a caller-provided title and selection line; the other
        // variants pass null for seleccion.
        return build(logo, grafica, titulo, seleccion, Modo.HORAS, datos);
    }

    public JasperPrint buildJasperPrintSemanal(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemanal> datos) {
        // The period reports fix their title and leave seleccion null, so the design receives a
        // null selection.
        return build(logo, grafica, "Reporte Semanal", null, Modo.SEMANAS, datos);
    }

    public JasperPrint buildJasperPrintMensual(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoMensual> datos) {
        return build(logo, grafica, "Reporte Mensual", null, Modo.MESES, datos);
    }

    public JasperPrint buildJasperPrintBimestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoBimestral> datos) {
        return build(logo, grafica, "Reporte Bimestral", null, Modo.BIMESTRES, datos);
    }

    public JasperPrint buildJasperPrintTrimestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoTrimestral> datos) {
        return build(logo, grafica, "Reporte Trimestral", null, Modo.TRIMESTRES, datos);
    }

    public JasperPrint buildJasperPrintSemestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemestral> datos) {
        return build(logo, grafica, "Reporte Semestral", null, Modo.SEMESTRES, datos);
    }

    public JasperPrint buildJasperPrintMensualConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoMensual> datos) {
        // The ConNombre variants call their unnamed counterparts. Whether the series column
        // appears is decided inside build from the rows themselves, not by which method was
        // called.
        return buildJasperPrintMensual(logo, grafica, modo, datos);
    }

    public JasperPrint buildJasperPrintBimestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoBimestral> datos) {
        return buildJasperPrintBimestral(logo, grafica, modo, datos);
    }

    public JasperPrint buildJasperPrintTrimestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoTrimestral> datos) {
        return buildJasperPrintTrimestral(logo, grafica, modo, datos);
    }

    public JasperPrint buildJasperPrintSemestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemestral> datos) {
        return buildJasperPrintSemestral(logo, grafica, modo, datos);
    }

    private JasperPrint build(byte[] logo, InputStream grafica, String titulo, String seleccion, Modo modo, ArrayList<? extends SimpleObjetoTiempo> datos) {
        try {
            // Locking on the class makes the one-time compile happen only once, even when several
            // threads build reports at the same moment; after that, every fill reuses the compiled
            // design.
            synchronized (PDFBuilder.class) {
                if (reporte == null) {
                    reporte = JasperCompileManager.compileReport(PDFBuilder.class.getResourceAsStream("reporte.jrxml"));
                }
            }
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("empresa", empresa);
            // The logo bytes are wrapped in a fresh stream on each fill, so the same array can
            // serve many reports; a null logo stays null.
            parametros.put("logo", logo == null ? null : new ByteArrayInputStream(logo));
            // The chart stream is handed to the design as it is; it is neither copied nor closed
            // here.
            parametros.put("grafica", grafica);
            parametros.put("titulo", titulo);
            parametros.put("seleccion", seleccion);
            parametros.put("columna", modo.toString());
            // This follows the same rule as the Excel Serie column: one named row is enough to
            // turn on the series column for the whole report.
            parametros.put("conNombre", datos.stream().anyMatch(fila -> fila.getNombre() != null));
            parametros.put("patron", pattern);
            // JRBeanCollectionDataSource lets the design read each row's bean properties through
            // their getters.
            JasperPrint print = JasperFillManager.fillReport(reporte, parametros, new JRBeanCollectionDataSource(datos));
            // The print is named after the title; ReportBuilder uses that name as the mail subject
            // and in the mail body.
            print.setName(titulo);
            return print;
        } catch (JRException ex) {
            // A JRException from compiling or filling becomes an unchecked IllegalStateException,
            // which ReportBuilder catches and shows to the user.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
