/*
 * SQL statements read into the statement objects of ro.peltador.jdbc.call. Any syntax error
 * throws, and the whole text must be read, so that text of another language is refused.
 */
grammar SQL;

@header {
package ro.peltador.jdbc.parser;

import java.sql.SQLException;

import ro.peltador.jdbc.call.BatchStatement;
import ro.peltador.jdbc.call.Buffer;
import ro.peltador.jdbc.call.CallStatement;
import ro.peltador.jdbc.call.Criteria;
import ro.peltador.jdbc.call.DeleteStatement;
import ro.peltador.jdbc.call.ExistsCriteria;
import ro.peltador.jdbc.call.Field;
import ro.peltador.jdbc.call.IAssignStatement;
import ro.peltador.jdbc.call.IBatchStatement;
import ro.peltador.jdbc.call.IStatement;
import ro.peltador.jdbc.call.InCriteria;
import ro.peltador.jdbc.call.InsertStatement;
import ro.peltador.jdbc.call.SelectStatement;
import ro.peltador.jdbc.call.SimpleCriteria;
import ro.peltador.jdbc.call.UpdateStatement;
import ro.peltador.jdbc.call.UseStatement;
import ro.peltador.jdbc.call.ddl.CreateTableStatement;
import ro.peltador.jdbc.call.ddl.TableField;
import ro.peltador.jdbc.util.DateTime;
import ro.peltador.jdbc.util.Util;
}

@lexer::header {
package ro.peltador.jdbc.parser;
}

@lexer::members {
	@Override
	public void reportError(RecognitionException e) {
		throw new IllegalArgumentException(e);
	}
}

@members {
	@Override
	protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
		throw new MismatchedTokenException(ttype, input);
	}

	/**
	 * A literal as a condition operand: quoted text becomes ABL "text", null the unknown value ?, a
	 * timestamp {ts '...'} and a time "hh:mm:ss".
	 */
	static Object operand(Object value) {
		if (value == null)
			return "?";
		if (value instanceof String)
			return Util.getStringValue((String) value);
		if (value instanceof java.sql.Timestamp)
			return DateTime.dateToABL((java.util.Date) value);
		if (value instanceof java.sql.Time)
			return Util.quote(value.toString());
		return value;
	}

	/**
	 * The JDBC escapes {d '...'}, {t '...'} and {ts '...'}.
	 */
	static Object escape(String kind, String text) {
		text = Util.unQuoteValue(text);
		switch (kind.toLowerCase()) {
		case "d":
			return DateTime.dateFromISO(text);
		case "t":
			return DateTime.timeFromISO(text);
		case "ts":
			return DateTime.timestampFromISO(text);
		}
		throw new IllegalArgumentException(kind);
	}

	/**
	 * COUNT, SUM, AVG, MIN and MAX aggregate the column, other functions are database functions.
	 */
	static Field function(String name, String column) {
		Field fld = new Field(column);
		if (name.toLowerCase().matches("count|sum|avg|min|max"))
			fld.setAggFunction(name.toLowerCase());
		else
			fld.setDbFunction(name);
		return fld;
	}

	/**
	 * EXISTS (SELECT ...) finds the first row of the subquery's table (left, with its alias) that
	 * meets the subquery's condition (right).
	 */
	static Criteria exists(SelectStatement query) {
		Buffer b = query.getBuffer();
		ExistsCriteria c = new ExistsCriteria();
		c.setUnique(false);
		c.setLeftOperand(b.getAlias().equals(b.getName()) ? b.getName() : b.getName() + " " + b.getAlias());
		c.setRightOperand(b.getFilter());
		return c;
	}
}

@rulecatch {
	catch (RecognitionException e) {
		throw e;
	}
}

// One statement, or INSERT, UPDATE, DELETE and CREATE TABLE statements separated by ;
singleStatement returns [IStatement value] throws SQLException
@init { BatchStatement batch = null; }
	: ( q=query { $value = $q.value; } SEMI?
	  | b=batchable { $value = $b.value; }
	    ( SEMI ( n=batchable {
	        if (batch == null) {
	          batch = new BatchStatement();
	          batch.addStatement($b.value);
	          $value = batch;
	        }
	        batch.addStatement($n.value);
	      } )? )*
	  ) EOF
	;

query returns [IStatement value] throws SQLException
	: s=select { $value = $s.value; }
	| c=call { $value = $c.value; }
	| USE n=ident { $value = new UseStatement($n.value); }
	;

batchable returns [IBatchStatement value] throws SQLException
	: i=insert { $value = $i.value; }
	| u=update { $value = $u.value; }
	| d=delete { $value = $d.value; }
	| c=create { $value = $c.value; }
	;

select returns [SelectStatement value]
@init { $value = new SelectStatement(); }
	: SELECT (DISTINCT { $value.setDistinct(true); })? selectItem[$value] (COMMA selectItem[$value])*
	  FROM tableRef[$value, Buffer.JOIN_INNER] (COMMA tableRef[$value, Buffer.JOIN_INNER] | join[$value])*
	  (WHERE c=cond { $value.setFilter($c.value); })?
	  (GROUP BY { $value.setBreakBy(true); } g=fieldName { $value.addOrderBy($g.value, false); }
	    (COMMA g=fieldName { $value.addOrderBy($g.value, false); })*)?
	  (ORDER BY sortItem[$value] (COMMA sortItem[$value])*)?
	  (LIMIT l=NUMBER { $value.setLimit(Integer.parseInt($l.text)); })?
	  (OFFSET o=NUMBER { $value.setOffset(Integer.parseInt($o.text)); })?
	;

selectItem[SelectStatement s]
@init { Field f = null; }
	: ( STAR { f = new Field("*"); }
	  | q=qualified DOT STAR { f = new Field($q.value + ".*"); }
	  | n=fieldName { f = new Field($n.value); }
	  | fn=ID LP (STAR { f = function($fn.text, "*"); } | n=fieldName { f = function($fn.text, $n.value); }) RP
	  ) (AS? a=ident { f.setAlias($a.value); })? { s.selectField(f); }
	;

tableRef[SelectStatement s, int joinType] returns [Buffer value]
	: n=qualified { $value = new Buffer($n.value); $value.setJoinType(joinType); }
	  (AS? a=ident { $value.setAlias($a.value); })? { s.addBuffer($value); }
	;

join[SelectStatement s]
@init { int type = Buffer.JOIN_INNER; }
	: (INNER | LEFT OUTER? { type = Buffer.JOIN_LEFT_OUTER; })? JOIN tableRef[s, type]
	  ON c=cond { s.setJoinFilter($c.value); }
	;

sortItem[SelectStatement s]
@init { boolean desc = false; }
	: (n=fieldName | p=NUMBER) (ASC | DESC { desc = true; })?
	  { if ($p != null) s.addOrderBy(Integer.parseInt($p.text), desc); else s.addOrderBy($n.value, desc); }
	;

insert returns [InsertStatement value] throws SQLException
@init { $value = new InsertStatement(); }
	: INSERT INTO n=qualified { $value.setBuffer($n.value); }
	  (LP c=ident { $value.addField($c.value); } (COMMA c=ident { $value.addField($c.value); })* RP)?
	  VALUES LP v=value { $value.addValue($v.value); } (COMMA v=value { $value.addValue($v.value); })* RP
	;

update returns [UpdateStatement value] throws SQLException
@init { $value = new UpdateStatement(); }
	: UPDATE n=qualified { $value.setBuffer($n.value); } SET assign[$value] (COMMA assign[$value])*
	  (WHERE c=cond { $value.setFilter($c.value); })?
	;

assign[IAssignStatement s] throws SQLException
	: n=fieldName EQ v=value { s.assignField($n.value, $v.value); }
	;

delete returns [DeleteStatement value]
@init { $value = new DeleteStatement(); }
	: DELETE FROM n=qualified { $value.setBuffer($n.value); } (WHERE c=cond { $value.setFilter($c.value); })?
	;

create returns [CreateTableStatement value] throws SQLException
@init { $value = new CreateTableStatement(); }
	: CREATE TABLE (IF NOT EXISTS { $value.setIfNotExists(true); })? n=qualified { $value.setBuffer($n.value); }
	  LP column[$value] (COMMA column[$value])* RP
	;

// col type [(n[, m])], the type as written
column[CreateTableStatement s] throws SQLException
	: n=ident t=ID { String type = $t.text; }
	  (LP a=NUMBER { type += "(" + $a.text; } (COMMA b=NUMBER { type += "," + $b.text; })? RP { type += ")"; })?
	  { s.addField(new TableField($n.value, type)); }
	;

call returns [CallStatement value] throws SQLException
@init { $value = new CallStatement(); }
	: LC callBody[$value] RC
	| callBody[$value]
	;

callBody[CallStatement s] throws SQLException
	: CALL n=qualified { s.setProcedureName($n.value); } (LP (arg[s] (COMMA arg[s])*)? RP)?
	;

// [IN | OUT | INOUT] [ABL type] value
arg[CallStatement s] throws SQLException
@init { String dir = null; }
	: (d=(IN | OUT | INOUT) { dir = $d.text; })? t=ID? v=value { s.addParameter(dir, $t.text, $v.value); }
	;

cond returns [Criteria value]
	: a=andCond { $value = $a.value; } (OR b=andCond { $value = Criteria.or($value, $b.value); })*
	;

andCond returns [Criteria value]
	: a=notCond { $value = $a.value; } (AND b=notCond { $value = Criteria.and($value, $b.value); })*
	;

notCond returns [Criteria value]
	: NOT c=notCond { $value = $c.value; $value.setOperatorNegated(true); }
	| p=predicate { $value = $p.value; }
	;

predicate returns [Criteria value]
@init { boolean not = false; InCriteria in = null; }
	: LP c=cond RP { $value = $c.value; $value.setGroup(true); }
	| EXISTS LP q=select RP { $value = exists($q.value); }
	| l=operand
	  ( o=compOp r=operand { $value = new SimpleCriteria($l.value, $o.value, $r.value); }
	  | IS (NOT { not = true; })? NULL { $value = new SimpleCriteria($l.value, not ? "<>" : "=", "?"); }
	  | (NOT { not = true; })?
	    ( LIKE r=operand { $value = new SimpleCriteria($l.value, "like", $r.value); }
	    | IN LP { in = new InCriteria(); in.setLeftOperand($l.value); in.setOperator("IN"); $value = in; }
	      v=value { in.addRightOperand(operand($v.value)); } (COMMA v=value { in.addRightOperand(operand($v.value)); })* RP
	    ) { $value.setOperatorNegated(not); }
	  )
	;

compOp returns [String value]
	: EQ { $value = "="; } | NE { $value = "<>"; } | LT { $value = "<"; }
	| LE { $value = "<="; } | GT { $value = ">"; } | GE { $value = ">="; }
	;

operand returns [Object value]
	: n=fieldName { $value = $n.value; }
	| v=value { $value = operand($v.value); }
	;

// 'text' as written, typed values otherwise; NULL and ? are null
value returns [Object value]
	: s=STRING { $value = $s.text; }
	| n=NUMBER { $value = Util.getNumericValue($n.text); }
	| TRUE { $value = Boolean.TRUE; }
	| FALSE { $value = Boolean.FALSE; }
	| NULL | QM
	| d=DATE { $value = DateTime.dateFromISO($d.text); }
	| t=TIME { $value = DateTime.timeFromISO($t.text); }
	| LC k=ID s=STRING RC { $value = escape($k.text, $s.text); }
	;

fieldName returns [String value]
	: q=qualified { $value = $q.value; } (LB i=NUMBER RB { $value += "[" + $i.text + "]"; })?
	;

qualified returns [String value]
	: a=ident { $value = $a.value; } (DOT b=ident { $value += "." + $b.value; })*
	;

// a name; ORDER too, as the sample table is called
ident returns [String value]
	: i=(ID | ORDER) { $value = $i.text; }
	| q=QID { $value = $q.text.substring(1, $q.text.length() - 1).replace("\"\"", "\""); }
	;

SELECT : S E L E C T ;
DISTINCT : D I S T I N C T ;
FROM : F R O M ;
AS : A S ;
JOIN : J O I N ;
INNER : I N N E R ;
LEFT : L E F T ;
OUTER : O U T E R ;
ON : O N ;
WHERE : W H E R E ;
GROUP : G R O U P ;
ORDER : O R D E R ;
BY : B Y ;
ASC : A S C ;
DESC : D E S C ;
LIMIT : L I M I T ;
OFFSET : O F F S E T ;
AND : A N D ;
OR : O R ;
NOT : N O T ;
LIKE : L I K E ;
IN : I N ;
OUT : O U T ;
INOUT : I N O U T ;
IS : I S ;
NULL : N U L L ;
EXISTS : E X I S T S ;
TRUE : T R U E ;
FALSE : F A L S E ;
INSERT : I N S E R T ;
INTO : I N T O ;
VALUES : V A L U E S ;
UPDATE : U P D A T E ;
SET : S E T ;
DELETE : D E L E T E ;
CREATE : C R E A T E ;
TABLE : T A B L E ;
IF : I F ;
CALL : C A L L ;
USE : U S E ;

DATE : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ;
TIME : DIGIT DIGIT ':' DIGIT DIGIT ':' DIGIT DIGIT ('.' DIGIT+)? ;
NUMBER : '-'? DIGIT+ ('.' DIGIT+)? (('e' | 'E') ('+' | '-')? DIGIT+)? ;
ID : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '-' | '$' | '#')* ;
QID : '"' (~'"' | '""')* '"' ;
STRING : '\'' (~'\'' | '\'\'')* '\'' ;

EQ : '=' ;
NE : '<>' | '!=' ;
LE : '<=' ;
GE : '>=' ;
LT : '<' ;
GT : '>' ;
LP : '(' ;
RP : ')' ;
LB : '[' ;
RB : ']' ;
LC : '{' ;
RC : '}' ;
COMMA : ',' ;
DOT : '.' ;
STAR : '*' ;
SEMI : ';' ;
QM : '?' ;
WS : (' ' | '\t' | '\r' | '\n')+ { skip(); } ;

fragment DIGIT : '0'..'9' ;
fragment A : 'a' | 'A' ; fragment B : 'b' | 'B' ; fragment C : 'c' | 'C' ; fragment D : 'd' | 'D' ;
fragment E : 'e' | 'E' ; fragment F : 'f' | 'F' ; fragment G : 'g' | 'G' ; fragment H : 'h' | 'H' ;
fragment I : 'i' | 'I' ; fragment J : 'j' | 'J' ; fragment K : 'k' | 'K' ; fragment L : 'l' | 'L' ;
fragment M : 'm' | 'M' ; fragment N : 'n' | 'N' ; fragment O : 'o' | 'O' ; fragment P : 'p' | 'P' ;
fragment R : 'r' | 'R' ; fragment S : 's' | 'S' ; fragment T : 't' | 'T' ; fragment U : 'u' | 'U' ;
fragment V : 'v' | 'V' ; fragment W : 'w' | 'W' ; fragment X : 'x' | 'X' ; fragment Y : 'y' | 'Y' ;
