package ro.peltador.jdbc.call;

/**
 * The parsed USE statement: names the catalog the connection switches to.
 */
public class UseStatement extends Statement {

	private String catalog = null;

	public UseStatement(String catalog) {
		this.catalog = catalog;
	}

	public String getCatalog() {
		return catalog;
	}
}
