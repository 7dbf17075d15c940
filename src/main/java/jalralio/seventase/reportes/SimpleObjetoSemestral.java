package jalralio.seventase.reportes;

public class SimpleObjetoSemestral {
}
