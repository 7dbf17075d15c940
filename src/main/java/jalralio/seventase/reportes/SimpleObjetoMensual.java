package jalralio.seventase.reportes;

public class SimpleObjetoMensual {
}
