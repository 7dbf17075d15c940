/*
 * Writes statistics rows to an old-format .xls workbook with Apache POI. Each public method picks
 * a title and a Modo, and the private build method lays out the sheet. The hour reports first
 * group raw DataTime or DataNameTime records through ObjetoBuilder; the weekly to half-year
 * reports receive rows that are already grouped. Each call creates a new workbook, writes it
 * completely, closes both the workbook and the file, and returns the written File.
 */
package jalralio.seventase.reportes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Reportes de Excel (.xls): la empresa, el título y una fila por periodo (y serie) con su monto
 * en el patrón de moneda. Cada reporte se escribe en destino + ".xls".
 */
public class ExcelBuilder {

    String                          empresa;
    // Nombre de la empresa.

    String                          pattern;
    // Patrón de moneda de los montos.

    /**
     * empresa: el nombre de la empresa; modulo: el número de módulo del llamador (el panel da 5);
     * pattern: el patrón de moneda. El entero modo de cada reporte es 1 para los abonos y para
     * ambos, 0 para el crédito recibido. Los reportes no usan modulo ni modo.
     */
    public ExcelBuilder(String empresa, byte modulo, String pattern) {
        // Only empresa and pattern are kept; modulo is accepted and discarded.
        this.empresa = empresa;
        this.pattern = pattern;
    }

    public File buildReportePorHoras(ArrayList<DataTime> datos, File destino, String titulo) {
        // Hour data is grouped by ObjetoBuilder into one row per hour period and series before
        // writing; the caller supplies the title.
        return build(ObjetoBuilder.toSimpleObjetoTiempo(datos), destino, titulo, Modo.HORAS);
    }

    public File buildReportePorHorasNombre(ArrayList<DataNameTime> datos, File destino, String titulo) {
        return build(ObjetoBuilder.toSimpleObjetoTiempoName(datos), destino, titulo, Modo.HORAS);
    }

    /**
     * Unlike the hour reports, the title is fixed and the rows arrive already grouped, for example
     * from ObjetoBuilder.getSemanas.
     */
    public File buildReporteSemanal(ArrayList<SimpleObjetoSemanal> datos, File destino, int modo) {
        return build(datos, destino, "Reporte Semanal", Modo.SEMANAS);
    }

    public File buildReporteMensual(ArrayList<SimpleObjetoMensual> datos, File destino, int modo) {
        return build(datos, destino, "Reporte Mensual", Modo.MESES);
    }

    public File buildReporteBimestral(ArrayList<SimpleObjetoBimestral> datos, File destino, int modo) {
        return build(datos, destino, "Reporte Bimestral", Modo.BIMESTRES);
    }

    public File buildReporteTrimestral(ArrayList<SimpleObjetoTrimestral> datos, File destino, int modo) {
        return build(datos, destino, "Reporte Trimestral", Modo.TRIMESTRES);
    }

    public File buildReporteSemestral(ArrayList<SimpleObjetoSemestral> datos, File destino, int modo) {
        return build(datos, destino, "Reporte Semestral", Modo.SEMESTRES);
    }

    /**
     * Empresa y título arriba; después las columnas del periodo, la serie (si las filas tienen
     * nombre) y el monto.
     */
    private File build(ArrayList<? extends SimpleObjetoTiempo> datos, File destino, String titulo, Modo modo) {
        // The extension is always appended, so callers pass the path without it, as
        // ReportBuilder.elegirArchivo does.
        File archivo = new File(destino.getAbsolutePath() + ".xls");
        // The Serie column is added as soon as any single row carries a name, which moves Monto
        // from column 1 to column 2 for every row.
        boolean conNombre = datos.stream().anyMatch(fila -> fila.getNombre() != null);
        // Try-with-resources closes the workbook and the stream even when writing fails. An
        // IOException becomes an UncheckedIOException, which ReportBuilder.buildExcel reports to
        // the user.
        try (HSSFWorkbook libro = new HSSFWorkbook(); OutputStream salida = new FileOutputStream(archivo)) {
            // createSafeSheetName replaces characters that Excel forbids in sheet names and trims
            // the name to the length limit.
            HSSFSheet hoja = libro.createSheet(WorkbookUtil.createSafeSheetName(titulo));
            hoja.createRow(0).createCell(0).setCellValue(empresa);
            hoja.createRow(1).createCell(0).setCellValue(titulo);

            // Row 2 is left empty as a spacer. Data starts right after this header row because
            // each new row is placed after getLastRowNum.
            HSSFRow encabezado = hoja.createRow(3);
            encabezado.createCell(0).setCellValue(modo.toString());
            if (conNombre) {
                encabezado.createCell(1).setCellValue("Serie");
            }
            encabezado.createCell(conNombre ? 2 : 1).setCellValue("Monto");

            // One style is shared by every amount cell. The .xls format caps the number of cell
            // styles, so the style is created once, outside the loop.
            HSSFCellStyle moneda = libro.createCellStyle();
            moneda.setDataFormat(libro.createDataFormat().getFormat(pattern));
            for (SimpleObjetoTiempo fila : datos) {
                // After the header, getLastRowNum is 3, so the first data row is 4 and the next is
                // 5, with no gaps; two rows of data land on zero-based rows 4 and 5.
                HSSFRow renglon = hoja.createRow(hoja.getLastRowNum() + 1);
                renglon.createCell(0).setCellValue(fila.getPeriodo());
                if (conNombre) {
                    renglon.createCell(1).setCellValue(fila.getNombre());
                }
                HSSFCell monto = renglon.createCell(conNombre ? 2 : 1);
                monto.setCellValue(fila.getMonto());
                monto.setCellStyle(moneda);
            }
            // Columns 0 to 2 are sized to their content even when there is no Serie column.
            // autoSizeColumn has to run after all cells are filled so it can measure them.
            for (int columna = 0; columna < 3; columna++) {
                hoja.autoSizeColumn(columna);
            }
            libro.write(salida);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return archivo;
    }
}
