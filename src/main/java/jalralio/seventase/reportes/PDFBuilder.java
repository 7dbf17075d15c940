package jalralio.seventase.reportes;

import java.io.InputStream;
import java.util.ArrayList;

import net.sf.jasperreports.engine.JasperPrint;

public class PDFBuilder {

    public PDFBuilder(String empresa, byte modulo, String pattern) {
    }

    public JasperPrint buildJasperPrintHoras(byte[] logo, InputStream grafica, String titulo, String seleccion, ArrayList<SimpleObjetoTiempo> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintSemanal(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemanal> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintMensual(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoMensual> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintBimestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoBimestral> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintTrimestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoTrimestral> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintSemestral(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemestral> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintMensualConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoMensual> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintBimestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoBimestral> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintTrimestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoTrimestral> datos) { throw new UnsupportedOperationException(); }
    public JasperPrint buildJasperPrintSemestralConNombre(byte[] logo, InputStream grafica, int modo, ArrayList<SimpleObjetoSemestral> datos) { throw new UnsupportedOperationException(); }
}
