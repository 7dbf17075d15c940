package jalralio.seventase.reportes;

public class SimpleObjetoSemanal {
}
