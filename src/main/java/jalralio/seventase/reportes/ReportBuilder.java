package jalralio.seventase.reportes;

import java.io.File;

import net.sf.jasperreports.engine.JasperPrint;

import jalralio.selemento.FxElement;

/**
 * Reportes de un elemento de estadísticas: Excel, PDF, visor, impresión, correo e imagen.
 * Los métodos por defecto trabajan con el panel, la interfaz y la escena del FxElement.
 */
public interface ReportBuilder extends FxElement {

    /**
     * Escribe el Excel de la selección y modo actuales en destino + ".xls".
     */
    File getExcel(File destino);

    /**
     * Reporte de la selección y modo actuales.
     */
    JasperPrint getPrint();

    default void buildExcel() { throw new UnsupportedOperationException(); }

    default void buildPDF() { throw new UnsupportedOperationException(); }

    default void showPDF() { throw new UnsupportedOperationException(); }

    default void executePrint() { throw new UnsupportedOperationException(); }

    default void executeEmail() { throw new UnsupportedOperationException(); }

    default void buildPicture() { throw new UnsupportedOperationException(); }
}
