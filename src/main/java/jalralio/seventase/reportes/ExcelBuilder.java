package jalralio.seventase.reportes;

import java.io.File;
import java.util.ArrayList;

import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;

public class ExcelBuilder {

    public ExcelBuilder(String empresa, byte modulo, String pattern) {
    }

    public File buildReportePorHoras(ArrayList<DataTime> datos, File destino, String titulo) { throw new UnsupportedOperationException(); }
    public File buildReportePorHorasNombre(ArrayList<DataNameTime> datos, File destino, String titulo) { throw new UnsupportedOperationException(); }
    public File buildReporteSemanal(ArrayList<SimpleObjetoSemanal> datos, File destino, int modo) { throw new UnsupportedOperationException(); }
    public File buildReporteMensual(ArrayList<SimpleObjetoMensual> datos, File destino, int modo) { throw new UnsupportedOperationException(); }
    public File buildReporteBimestral(ArrayList<SimpleObjetoBimestral> datos, File destino, int modo) { throw new UnsupportedOperationException(); }
    public File buildReporteTrimestral(ArrayList<SimpleObjetoTrimestral> datos, File destino, int modo) { throw new UnsupportedOperationException(); }
    public File buildReporteSemestral(ArrayList<SimpleObjetoSemestral> datos, File destino, int modo) { throw new UnsupportedOperationException(); }
}
