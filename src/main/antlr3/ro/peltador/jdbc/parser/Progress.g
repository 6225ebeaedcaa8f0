/*
 * ABL queries (FOR EACH ...) read into a SelectStatement. Any syntax error throws, and the whole
 * text must be read.
 */
grammar Progress;

@header {
package ro.peltador.jdbc.parser;

import ro.peltador.jdbc.call.Buffer;
import ro.peltador.jdbc.call.Criteria;
import ro.peltador.jdbc.call.IStatement;
import ro.peltador.jdbc.call.SelectStatement;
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
}

@rulecatch {
	catch (RecognitionException e) {
		throw e;
	}
}

singleStatement returns [IStatement value]
@init { SelectStatement s = new SelectStatement(); $value = s; }
	: FOR record[s] (COMMA record[s])*
	  (BY sortItem[s] | BREAK BY { s.setBreakBy(true); } sortItem[s])*
	  (DOT | COLON)? EOF
	;

// EACH|FIRST|LAST table [FIELDS (...) | EXCEPT (...)] [[LEFT] OUTER-JOIN] OF table] [WHERE ...] [USE-INDEX idx]
record[SelectStatement s]
@init { Buffer b = null; }
	: t=(EACH | FIRST | LAST) n=qualified { b = new Buffer($n.value); b.setSelectType($t.text); s.addBuffer(b); }
	  ( FIELDS LP (f=fieldName { s.selectField($f.value); } COMMA?)* RP
	  | EXCEPT LP { b.setExceptFields(true); } (f=fieldName { s.selectField($f.value); } COMMA?)* RP
	  | { b.setAllFields(true); }
	  )
	  ( ( OUTERJOIN { b.setJoinType(Buffer.JOIN_OUTER); }
	    | LEFT OUTERJOIN { b.setJoinType(Buffer.JOIN_LEFT_OUTER); }
	    )? OF o=qualified { b.setJoinOfBuffer($o.value); }
	  )?
	  (WHERE c=cond { s.setFilter($c.value); })?
	  (USEINDEX i=ID { b.setUseIndex($i.text); })?
	;

sortItem[SelectStatement s]
@init { boolean desc = false; }
	: n=fieldName (DESCENDING { desc = true; })? { s.addOrderBy($n.value, desc); }
	;

cond returns [Criteria value]
	: a=andCond { $value = $a.value; } (OR b=andCond { $value = Criteria.or($value, $b.value); })*
	;

andCond returns [Criteria value]
	: a=notCond { $value = $a.value; } (AND b=notCond { $value = Criteria.and($value, $b.value); })*
	;

notCond returns [Criteria value]
	: NOT c=notCond { $value = $c.value; $value.setOperatorNegated(true); }
	| LP c=cond RP { $value = $c.value; $value.setGroup(true); }
	| l=operand o=compOp r=operand { $value = new Criteria($l.value, $o.value, $r.value); }
	;

compOp returns [String value]
	: (EQ | EQW) { $value = "="; } | (NE | NEW) { $value = "<>"; }
	| (LT | LTW) { $value = "<"; } | (LE | LEW) { $value = "<="; }
	| (GT | GTW) { $value = ">"; } | (GE | GEW) { $value = ">="; }
	| MATCHES { $value = Criteria.MATCHES; } | BEGINS { $value = Criteria.BEGINS; }
	;

// a field, or a literal as ABL writes it: "text", a number, a MM/dd/yyyy date, {ts '...'}, ?
operand returns [Object value]
	: n=fieldName { $value = $n.value; }
	| q=QSTRING { $value = $q.text; }
	| s=STRING { $value = Util.getStringValue($s.text); }
	| m=NUMBER { $value = Util.getNumericValue($m.text); }
	| TRUE { $value = Boolean.TRUE; }
	| FALSE { $value = Boolean.FALSE; }
	| QM { $value = "?"; }
	| d=DATE { String[] p = $d.text.split("/"); $value = java.sql.Date.valueOf(p[2] + "-" + p[0] + "-" + p[1]); }
	| i=ISODATE { $value = DateTime.dateFromISO($i.text); }
	| LC k=ID v=STRING RC { if (!"ts".equalsIgnoreCase($k.text)) throw new IllegalArgumentException($k.text);
	    $value = DateTime.dateToABL(DateTime.timestampFromISO(Util.unQuoteValue($v.text))); }
	;

fieldName returns [String value]
	: q=qualified { $value = $q.value; } (LB i=NUMBER RB { $value += "[" + $i.text + "]"; })?
	;

qualified returns [String value]
	: a=ID { $value = $a.text; } (DOT b=ID { $value += "." + $b.text; })*
	;

FOR : F O R ;
EACH : E A C H ;
FIRST : F I R S T ;
LAST : L A S T ;
FIELDS : F I E L D S ;
EXCEPT : E X C E P T ;
OF : O F ;
OUTERJOIN : O U T E R '-' J O I N ;
LEFT : L E F T ;
WHERE : W H E R E ;
USEINDEX : U S E '-' I N D E X ;
BY : B Y ;
BREAK : B R E A K ;
DESCENDING : D E S C (E N D I N G)? ;
AND : A N D ;
OR : O R ;
NOT : N O T ;
EQW : E Q ;
NEW : N E ;
LTW : L T ;
LEW : L E ;
GTW : G T ;
GEW : G E ;
MATCHES : M A T C H E S ;
BEGINS : B E G I N S ;
TRUE : T R U E ;
FALSE : F A L S E ;

DATE : DIGIT DIGIT? '/' DIGIT DIGIT? '/' DIGIT DIGIT DIGIT DIGIT ;
ISODATE : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ;
NUMBER : '-'? DIGIT+ ('.' DIGIT+)? ;
ID : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '-' | '$' | '#' | '%' | '&')* ;
QSTRING : '"' (~'"' | '""')* '"' ;
STRING : '\'' (~'\'' | '\'\'')* '\'' ;

EQ : '=' ;
NE : '<>' ;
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
COLON : ':' ;
QM : '?' ;
WS : (' ' | '\t' | '\r' | '\n')+ { skip(); } ;

fragment DIGIT : '0'..'9' ;
fragment A : 'a' | 'A' ; fragment B : 'b' | 'B' ; fragment C : 'c' | 'C' ; fragment D : 'd' | 'D' ;
fragment E : 'e' | 'E' ; fragment F : 'f' | 'F' ; fragment G : 'g' | 'G' ; fragment H : 'h' | 'H' ;
fragment I : 'i' | 'I' ; fragment J : 'j' | 'J' ; fragment K : 'k' | 'K' ; fragment L : 'l' | 'L' ;
fragment M : 'm' | 'M' ; fragment N : 'n' | 'N' ; fragment O : 'o' | 'O' ; fragment P : 'p' | 'P' ;
fragment R : 'r' | 'R' ; fragment S : 's' | 'S' ; fragment T : 't' | 'T' ; fragment U : 'u' | 'U' ;
fragment Q : 'q' | 'Q' ; fragment W : 'w' | 'W' ; fragment X : 'x' | 'X' ; fragment Y : 'y' | 'Y' ;
