package ro.peltador.jdbc.call;

/**
 * Base for statements that act on one buffer with an optional filter.
 */
public class FilteredStatement extends Statement {
	protected Buffer buffer=null;
	private Criteria filter=null;

	protected FilteredStatement() {
		
	}

	public void setBuffer(Buffer buffer){
		this.buffer=buffer;
		// a filter set before the buffer goes to it
		if(buffer != null){
			buffer.setFilter(this.filter);
		}
	}

	public Buffer getBuffer(){
		return this.buffer;
	}

	public void setJoinOfBuffer (String joinOfBuffer){
		if (this.buffer != null)
			this.buffer.setJoinOfBuffer(joinOfBuffer);
	}

	public void setFilter(Criteria c){
		// The filter is stored on both the buffer and here, and setBuffer hands it to a buffer set
		// later. getFilter prefers the buffer's, so once a buffer is set its filter wins.
		if(this.buffer != null){
			this.buffer.setFilter(c);
		}

		this.filter=c;
	}

	public Criteria getFilter(){
		if(this.buffer != null){
			return this.buffer.getFilter();
		}

		return this.filter;
	}
}
