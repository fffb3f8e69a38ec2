/*
 * Builds search parse trees from maps in the shape ParseNode.initFrom reads, and converts them
 * with HivePPDUtil over four columns. It then checks the resulting search argument, the Hive
 * expression string and the needed columns. The cases cover AND/OR/NOT nesting, dropping of parts
 * that cannot be pushed, and literals typed after their column.
 */
package com.splunk.datasource.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.splunk.datasource.hive.HivePPDUtil.HivePPDInfo;
import com.splunk.search.ParseNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.io.sarg.PredicateLeaf;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.junit.Test;

public class HivePPDUtilTest {

	private static final String[] COLUMNS = {"a", "b", "c", "d"};

	private static Map<String, Object> cmp(String lhs, String op, String rhs, boolean negated) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", "cmp");
		m.put("lhs", lhs);
		m.put("op", op);
		m.put("rhs", rhs);
		// is_negated is stored as a string, like the other values in the map.
		m.put("is_negated", String.valueOf(negated));
		return m;
	}

	private static Map<String, Object> term(String value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", "term");
		m.put("value", value);
		return m;
	}

	@SafeVarargs
	private static Map<String, Object> group(String op, Map<String, Object>... children) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("type", "group");
		m.put("op", op);
		m.put("children", new ArrayList<Map<String, Object>>(Arrays.asList(children)));
		return m;
	}

	private static HivePPDInfo ppd(Map<String, Object> tree) {
		// The root's type string picks the ParseNode subclass, which initFrom then fills from the
		// map.
		ParseNode root = ParseNode.getByType(String.valueOf(tree.get("type")));
		root.initFrom(tree);
		return HivePPDUtil.getHivePPDInfo(root, COLUMNS,
				TypeInfoUtils.getTypeInfosFromTypeString("map<int,string>:int:string:double"));
	}

	@Test
	public void andOrNotTreeGivesFilterAndExpression() {
		// The free term has no column and is left out. Comparisons become NOT leaves: b > 5
		// appears as not (b <= 5), b != 7 as not (b = 7), and negated d <= 2.5 as not leaf-3.
		HivePPDInfo info = ppd(group("AND", cmp("b", ">", "5", false), cmp("c", "=", "x", false), term("free"),
				group("OR", cmp("b", "!=", "7", false), cmp("d", "<=", "2.5", true))));
		assertEquals("leaf-0 = (LESS_THAN_EQUALS b 5), leaf-1 = (EQUALS c x), leaf-2 = (EQUALS b 7), "
				+ "leaf-3 = (LESS_THAN_EQUALS d 2.5), expr = (and (not leaf-0) leaf-1 (or (not leaf-2) (not leaf-3)))",
				info.sarg.toString());
		assertEquals("(((b > 5) and (c = 'x')) and ((b <> 7) or (not (d <= 2.5))))", info.exprNodeDesc.getExprString());
		assertEquals("null,null,null,null,b,c,d", info.neededColumns);
	}

	@Test
	public void orWithAnUnpushableChildIsNotPushed() {
		// c = x* is the unpushable child here, and it makes the whole OR unpushable, so all three
		// results are expected to be null.
		HivePPDInfo info = ppd(group("OR", cmp("b", "=", "5", false), cmp("c", "=", "x*", false)));
		assertNull(info.sarg);
		assertNull(info.exprNodeDesc);
		assertNull(info.neededColumns);

		// Under AND, the OR whose inner AND holds only a term is dropped. Only d < 3 remains, with
		// 3 turned into the double 3.0.
		info = ppd(group("AND", cmp("d", "<", "3", false),
				group("OR", cmp("b", "=", "5", false), group("AND", term("free")))));
		assertEquals("leaf-0 = (LESS_THAN d 3.0), expr = leaf-0", info.sarg.toString());
		assertEquals("(d < 3.0)", info.exprNodeDesc.getExprString());
	}

	@Test
	public void literalsTakeTheColumnType() {
		// The same literal 3 is expected as LONG 3 for int column b, as FLOAT holding Double 3.0
		// for double column d, and as the string "3" for string column c.
		HivePPDInfo info = ppd(group("AND", cmp("b", "=", "3", false), cmp("d", "=", "3", false), cmp("c", "=", "3", false)));
		List<PredicateLeaf> leaves = info.sarg.getLeaves();
		assertEquals(PredicateLeaf.Type.LONG, leaves.get(0).getType());
		assertEquals(Long.valueOf(3), leaves.get(0).getLiteral());
		assertEquals(PredicateLeaf.Type.FLOAT, leaves.get(1).getType());
		assertEquals(Double.valueOf(3), leaves.get(1).getLiteral());
		assertEquals(PredicateLeaf.Type.STRING, leaves.get(2).getType());
		assertEquals("3", leaves.get(2).getLiteral());

		// a value that is no number of an int column disables pushdown
		assertNull(ppd(cmp("b", "<", "abc", false)).sarg);
	}
}
