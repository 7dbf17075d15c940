package jalralio.seventase.reportes;

import java.util.ArrayList;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;

public class ObjetoBuilder {

    public static ArrayList<SimpleObjetoSemanal> getSemanas(ArrayList<Data> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoMensual> getMeses(ArrayList<Data> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoBimestral> getBimestres(ArrayList<Data> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoTrimestral> getTrimestres(ArrayList<Data> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoSemestral> getSemestres(ArrayList<Data> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoSemanal> getSemanasConNombre(ArrayList<DataName> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoMensual> getMesesConNombre(ArrayList<DataName> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoBimestral> getBimestresConNombre(ArrayList<DataName> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoTrimestral> getTrimestresConNombre(ArrayList<DataName> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoSemestral> getSemestresConNombre(ArrayList<DataName> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoTiempo> toSimpleObjetoTiempo(ArrayList<DataTime> datos) { throw new UnsupportedOperationException(); }
    public static ArrayList<SimpleObjetoTiempo> toSimpleObjetoTiempoName(ArrayList<DataNameTime> datos) { throw new UnsupportedOperationException(); }
}
