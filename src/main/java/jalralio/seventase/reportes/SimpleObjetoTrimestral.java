package jalralio.seventase.reportes;

public class SimpleObjetoTrimestral {
}
