/*
 * Turns a search parse tree into Hive predicate-pushdown inputs: an ORC SearchArgument, an
 * equivalent Hive expression tree, and the list of columns the predicate reads. The tree is first
 * normalized to keep only plain comparisons that can be pushed down, the table schema is flattened
 * into named sub-columns with ORC-style ids, and then comparison and group nodes are walked
 * recursively, each step adding to the SearchArgument builder and returning the matching
 * expression node. Any failure yields an empty result so the search runs without pushdown.
 */
package com.splunk.datasource.hive;

import com.splunk.search.ParseNode;
import com.splunk.search.ParseNode.Type;
import com.splunk.search.ParseNodeCmp;
import com.splunk.search.ParseNodeCmp.Operator;
import com.splunk.search.ParseNodeGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.io.sarg.PredicateLeaf;
import org.apache.hadoop.hive.ql.io.sarg.SearchArgument;
import org.apache.hadoop.hive.ql.io.sarg.SearchArgument.Builder;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.typeinfo.ListTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.MapTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.UnionTypeInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HivePPDUtil
{
    private static final String OLD_SEARCH_ARGUMENT_FACTORY = "org.apache.hadoop.hive.ql.io.sarg.SearchArgumentFactory";
    private static final String NEW_SEARCH_ARGUMENT_FACTORY = "org.apache.hadoop.hive.ql.io.sarg.SearchArgumentFactory";
    private static final String METHOD_NAME = "newBuilder";
    private static final String FACTORY_FIELD = "FACTORY";
    
    private static Logger gLogger = LogManager.getLogger(HivePPDUtil.class);
    
    /**
     * Type used for group nodes and for comparisons on names not found in the schema.
     */
    private static TypeInfo stringTypeInfo = TypeInfoFactory.getPrimitiveTypeInfo(serdeConstants.STRING_TYPE_NAME);
      
    /**
     * One flattened schema entry: its type and its id in the preorder numbering built by
     * getDecomposedColumns, which is also its slot in the read-column array.
     */
    private static class DecomposedColumnInfo
    {
        TypeInfo columnType;
        int columnId;
        String columnValue;
        public DecomposedColumnInfo(int columnId, TypeInfo columnType)
        {
            this.columnId = columnId;
            this.columnType = columnType;
        }
        
        public String toString()
        {
            return "[columnId="+ columnId + ", columnType=" + columnType + "], columnValue=" + columnValue;
        }
    }

    /**
     * Output of getHivePPDInfo; all three fields stay null when the tree normalizes to nothing or
     * building fails, and neededColumns is a comma-separated list.
     */
    public static class HivePPDInfo {
        public ExprNodeGenericFuncDesc exprNodeDesc;
        public SearchArgument sarg;
        public String neededColumns;
    }

    public static HivePPDInfo getHivePPDInfo(ParseNode root, String[] columnNames, List<TypeInfo> columnTypes)
    {
        HivePPDInfo info = new HivePPDInfo();
        try {
            Builder builder = null;
            Method m = null;
            try{
                // The builder is first sought through a static FACTORY field on SearchArgument and
                // newBuilder on that instance; if the field or method is missing, newBuilder is
                // called statically instead.
                Field f = SearchArgument.class.getField(FACTORY_FIELD);
                if(f != null) {
                    Object o = f.get(null);
                    Class<?> c = Class.forName(NEW_SEARCH_ARGUMENT_FACTORY);
                    m = c.getMethod(METHOD_NAME); 
                    builder = (Builder) m.invoke(o);
                }
            } catch (Exception e) {
                Class<?> c = Class.forName(OLD_SEARCH_ARGUMENT_FACTORY);
                m = c.getMethod(METHOD_NAME); 
                builder = (Builder) m.invoke(null);
            }
            
            gLogger.debug("builder=" + builder);
            
            // Normalizing before any schema work means a search with no pushable comparison
            // returns an empty result without touching the column lists.
            root = normalize(root);
            
            gLogger.debug("root=" + root);
            
            if(root == null) {
                return info;
            }
            
            // The lengths must match because names and types are paired by position in
            // getDecomposedColumns.
            if(columnNames.length != columnTypes.size()) {
                throw new IllegalArgumentException("columnNames and columnTypes must have same number of elements");
            }
            
            Map<String, DecomposedColumnInfo> decomposedColumns = getDecomposedColumns(columnNames, columnTypes);
            
            // One slot per flattened column, indexed by column id; boxLiteral fills the slot of
            // each column a comparison reads.
            String[] readColNames = new String[decomposedColumns.size()];
            

            if(root.isLeaf()) {
                gLogger.debug("root.isLeaf=t, start building exprNodeDesc ...");
                // A lone comparison still gets an enclosing AND, so every SearchArgument built
                // here has a group at its root, as group roots get through parseGroupNode.
                builder.startAnd();
                info.exprNodeDesc = parseCmpNode(builder, (ParseNodeCmp)root, decomposedColumns, readColNames);
                builder.end();
            }
            else {
                info.exprNodeDesc = parseGroupNode(builder, (ParseNodeGroup)root, decomposedColumns, readColNames);
            }
            // build runs only after every start has been matched by an end, which parseCmpNode and
            // parseGroupNode each keep for the starts they make.
            info.sarg = builder.build();
            
            StringBuilder sb =new StringBuilder();
            // Slots are joined in column-id order with a comma after each; the last comma is
            // removed below.
            for(String s : readColNames) { 
                sb.append(s + ",");
            }
            if(sb.length() > 0) {
                info.neededColumns = sb.substring(0, sb.length() - 1);
            }
         
        } catch (Exception e) {
            //any failure only disables PPD
            gLogger.warn("Unable to create a SearchArgument. ORC PPD is not applied. root=" + root, e);
            info.sarg = null;
            info.exprNodeDesc = null;
            info.neededColumns = null;
        }
        
        return info;
    }
    
    /**
     * Flattens the schema into a map from dotted path to entry, in the insertion order of a
     * preorder walk. For columns a:int and b:map<string,int> this gives null=0 (the root struct),
     * a=1, b=2, b.key=3, b.value=4, so ids run from 0 to the map size minus one.
     */
    private static LinkedHashMap<String, DecomposedColumnInfo> getDecomposedColumns(String[] columnNames, List<TypeInfo> columnTypes)
    {
        LinkedHashMap<String, DecomposedColumnInfo> decomposedColumns = new LinkedHashMap<String, HivePPDUtil.DecomposedColumnInfo>();
        
        int columnIndex = 0;
        int columnId = 0;
        
        //null is dummy column representing the root of schema
        decomposedColumns.put("null", new DecomposedColumnInfo(columnId, TypeInfoFactory.getStructTypeInfo(Arrays.asList(columnNames), columnTypes)));
        
        for(TypeInfo t : columnTypes)
        {
            // ++columnId gives each top-level column the id after the last one used by the
            // previous column's subtree, since the recursive call returns the highest id it
            // assigned.
            columnId = getDecomposedColumns(t, decomposedColumns, columnNames[columnIndex++], ++columnId);
        }
        
        return decomposedColumns;
    }

    /**
     * Registers one type under its name, then its child types depth-first under names with
     * ".element", ".key", ".value", ".fieldName" or ".tag" appended, each taking the next id, and
     * returns the last id used so the caller continues numbering from there. Primitive types add
     * only themselves.
     */
    private static int getDecomposedColumns(TypeInfo type,
            LinkedHashMap<String, DecomposedColumnInfo> decomposedColumns, String decomposedColumnName,
            int columnId)
    {
        decomposedColumns.put(decomposedColumnName, new DecomposedColumnInfo(columnId, type));
        
        switch (type.getCategory())
        {
            case PRIMITIVE: break;
            case LIST:
                columnId = getDecomposedColumns(((ListTypeInfo)type).getListElementTypeInfo(), 
                        decomposedColumns, decomposedColumnName + ".element", ++columnId);
                break;
            case MAP:
                MapTypeInfo mti = (MapTypeInfo)type;
                columnId = getDecomposedColumns(mti.getMapKeyTypeInfo(), 
                        decomposedColumns, decomposedColumnName + ".key", ++columnId);
                columnId = getDecomposedColumns(mti.getMapValueTypeInfo(), 
                        decomposedColumns, decomposedColumnName + ".value", ++columnId);
                break;
            case STRUCT:
                StructTypeInfo sti = (StructTypeInfo)type;
                for(String fieldName : sti.getAllStructFieldNames()) {
                    columnId = getDecomposedColumns ( sti.getStructFieldTypeInfo(fieldName),
                                decomposedColumns, decomposedColumnName + "." + fieldName, ++columnId);
                }
                break;
            case UNION:
                // Union members are named by position, so a union u's branches become u.0, u.1 and
                // so on.
                UnionTypeInfo uti = (UnionTypeInfo)type;
                int tag = 0;
                for (TypeInfo t : uti.getAllUnionObjectTypeInfos()) {
                    columnId = getDecomposedColumns(t, 
                            decomposedColumns, decomposedColumnName + "." + tag++, ++columnId);
                }
                break;
            default:
        }
        return columnId;
    }

    /**
     * Reduces the tree to what can be pushed down, returning null when nothing can. Leaves survive
     * only as comparisons without a regex; term and phrase leaves and regex comparisons disappear.
     * Groups are rebuilt from their normalized children, and a group left with one child is
     * replaced by that child.
     */
    private static ParseNode normalize(ParseNode node)
    {
        if(node == null) {
            return null;
        }
        
        ParseNode result = null;
        if(node.isLeaf()) {
            if(node.getType() == Type.cmp && !((ParseNodeCmp)node).hasRegex()) {
                return node;
            }
        }
        else if(node.getType() == Type.group) {
            ParseNodeGroup png = (ParseNodeGroup)node;
            if(png.getChildren() == null || png.getChildren().isEmpty()) {
                // An empty conjunction becomes null, meaning no filter, while an empty disjunction
                // becomes the leaf comparing 1 with 2.
                if (!png.isConjunctive()) {
                    result = new ParseNodeCmp(Operator.EQUALS, "1", "2");
                }
                
                return result;
            }

            List<ParseNode> children = new ArrayList<ParseNode>();
            boolean skip = false;
            for(ParseNode pn : png.getChildren()) {
                if (pn.isLeaf() && ( pn.getType() == Type.term || pn.getType() == Type.phrase)) {
                    // In an AND, dropping a term only loosens the filter, so it is skipped; in an
                    // OR, dropping an alternative would exclude rows that alternative matches, so
                    // the whole OR is abandoned.
                    if (png.isConjunctive()) {
                        continue;
                    } else {
                        //this group is useless. e.g.  a OR AND,  AND consists of meaningless search terms
                        skip = true;
                        break;
                    }
                }
                
                ParseNode kid = normalize(pn);
                if (kid != null) {
                    children.add(kid);
                } else if (!png.isConjunctive()) {
                    skip = true;
                    break;
                }
            }
            
            // Both cases return null, since result is still unset at this point.
            if(children.isEmpty() || skip) { //means all children are search terms
                return result;
            }
            
            if (children.size() == 1) {
                result =  children.get(0);
                return result;
            }
            
            result = new ParseNodeGroup(png.isConjunctive(), children);            
        }
    
        return result;
    }

    /**
     * Converts the comparison's right-hand string to a value of the left-hand column's type and
     * records the column in readColumnNames as a side effect. Unknown names and non-primitive
     * columns keep the raw string; a parse failure, such as "abc" against an INT column, is
     * wrapped with the column details and ends pushdown through the catch in getHivePPDInfo.
     */
    private static Object boxLiteral(String lhs, String rhs, Map<String, DecomposedColumnInfo> decomposedColumns, String[] readColumnNames)
    {
        DecomposedColumnInfo decomposedColumn = null;
        try {
            Object literal = rhs;
        
            decomposedColumn = decomposedColumns.get(lhs);
            
            if(decomposedColumn == null) {
                //not a known column
                return literal;
            }
            
            // Recorded before the type check, so comparisons on list, map or struct columns still
            // count as read.
            readColumnNames[decomposedColumn.columnId] = lhs;
            
            if(decomposedColumn.columnType.getCategory() != Category.PRIMITIVE) {
                return literal;
            }
            
            PrimitiveCategory t = ((PrimitiveTypeInfo)decomposedColumn.columnType).getPrimitiveCategory();
            return boxLiteral(t, rhs);
        }catch (Exception e) {
            throw new RuntimeException("Failed to parse the type of a search node: lhs="+lhs+", rhs="+rhs+", decomposedColumn="+decomposedColumn, e);
        }
    }

    /**
     * All integral widths share Long and both floating types share Double, matching the LONG and
     * FLOAT leaf types that getType picks; "42" on a SMALLINT column becomes Long 42. Other
     * categories, including decimals, dates and booleans, stay strings.
     */
    private static Object boxLiteral(PrimitiveCategory t, String v)
    {
        switch(t) {
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
                return Long.parseLong(v);
            case FLOAT:
            case DOUBLE:
                return Double.parseDouble(v);
            default:
                return v;
        }
    }
    
    /**
     * Maps a literal to the SearchArgument leaf type; from boxLiteral only String, Long and Double
     * arrive, giving STRING, LONG and FLOAT. Any other class throws.
     */
    private static PredicateLeaf.Type getType(Object literal)
    {
      if (literal instanceof Byte || literal instanceof Short ||
          literal instanceof Integer || literal instanceof Long) {
        return PredicateLeaf.Type.LONG;
      } else if (literal instanceof HiveChar ||
          literal instanceof HiveVarchar ||
          literal instanceof String) {
        return PredicateLeaf.Type.STRING;
      }else if (literal instanceof Float || literal instanceof Double) {
          return PredicateLeaf.Type.FLOAT;
      } else if (literal instanceof DateWritable) {
        return PredicateLeaf.Type.DATE;
      } else if (literal instanceof Timestamp) {
        return PredicateLeaf.Type.TIMESTAMP;
      } else if (literal instanceof HiveDecimal || literal instanceof BigDecimal) {
        return PredicateLeaf.Type.DECIMAL;
      } else if (literal instanceof Boolean) {
          return PredicateLeaf.Type.BOOLEAN;
        }else {
        throw new IllegalArgumentException("Unknown type for literal " + literal);
      }
    }
    
    /**
     * Adds one comparison to the SearchArgument builder and returns the same comparison as a Hive
     * expression whose children are the column and the constant, both typed with the column's
     * type, or string when the column is unknown. A negated comparison is enclosed in a NOT on the
     * builder and in a not function on the expression.
     */
    private static ExprNodeGenericFuncDesc parseCmpNode(Builder builder, ParseNodeCmp pnc, 
            Map<String, DecomposedColumnInfo> decomposedColumns, String[] readColumnNames) throws SemanticException
    {
        // Called first so the column is marked as read and the literal has its final type before
        // either tree is built.
        Object literal = boxLiteral (pnc.getLeftHandSide(), pnc.getRightHandSide(), decomposedColumns, readColumnNames);

        if(pnc.isNegated()) {
            builder.startNot();
        }
        
        GenericUDF gudf = null;
        ExprNodeGenericFuncDesc exprNodeDesc = null;
        
        List<ExprNodeDesc> children = new ArrayList<ExprNodeDesc>();
        
        DecomposedColumnInfo decomposedColumnInfo = decomposedColumns.get(pnc.getLeftHandSide());
        
        TypeInfo type = stringTypeInfo;
        if(decomposedColumnInfo != null) {
            type = decomposedColumnInfo.columnType;
        }
        
        children.add ( new ExprNodeColumnDesc(type, pnc.getLeftHandSide(), "", false));
        children.add ( new ExprNodeConstantDesc(type, literal));
        
        switch (pnc.getOperator())
        {
            case LESS_THAN_EQUALS: 
                builder.lessThanEquals(pnc.getLeftHandSide(), getType(literal), literal);
                gudf = FunctionRegistry.getFunctionInfo("<=").getGenericUDF();
                break;
            case LESS_THAN: 
                builder.lessThan(pnc.getLeftHandSide(), getType(literal), literal);
                gudf = FunctionRegistry.getFunctionInfo("<").getGenericUDF();
                break;
            case EQUALS:
                builder.equals(pnc.getLeftHandSide(), getType(literal), literal);
                gudf = FunctionRegistry.getFunctionInfo("=").getGenericUDF();
                break;
            case GREATER_THAN: 
                // Only equals, lessThan and lessThanEquals are used on the builder, so
                // greater-than becomes NOT(<=), greater-or-equal NOT(<) and not-equal NOT(=); x >
                // 5 is pushed as NOT(x <= 5).
                builder.startNot().lessThanEquals(pnc.getLeftHandSide(), getType(literal), literal).end();
                gudf = FunctionRegistry.getFunctionInfo(">").getGenericUDF();
                break;
            case GREATER_THAN_EQUALS: 
                builder.startNot().lessThan(pnc.getLeftHandSide(), getType(literal), literal).end();
                gudf = FunctionRegistry.getFunctionInfo(">=").getGenericUDF();
                break;
                
            case NOT_EQUALS:
                builder.startNot().equals(pnc.getLeftHandSide(), getType(literal), literal).end();
                gudf = FunctionRegistry.getFunctionInfo("!=").getGenericUDF();
                break;
            // Any other operator throws, which disables pushdown for the whole search.
            default:
                throw new UnsupportedOperationException("Unsupported operator: " + pnc.getOperator());
        }
        if(pnc.isNegated()) {
            builder.end();
        }
        
        exprNodeDesc = new ExprNodeGenericFuncDesc(type, gudf, children);
        if(pnc.isNegated()) {
            List<ExprNodeDesc> notChildren = new ArrayList<ExprNodeDesc>();
            notChildren.add(exprNodeDesc);
            exprNodeDesc = new ExprNodeGenericFuncDesc(type, FunctionRegistry.getFunctionInfo("not").getGenericUDF(), notChildren);
        }
        
        return exprNodeDesc;
    }

    /*
     * From the third child on, the expression built so far is wrapped in a new binary and/or node.
     */
    private static ExprNodeGenericFuncDesc parseGroupNode(Builder builder, ParseNodeGroup png,
            Map<String, DecomposedColumnInfo> decomposedColumns, String[] readColumnNames) throws SemanticException
    {
        // For a AND b AND c the result is and(and(a, b), c), and a fourth child d gives
        // and(and(and(a, b), c), d); the SearchArgument, by contrast, gets one flat AND holding
        // all children between startAnd and end.
        ExprNodeGenericFuncDesc exprNodeDesc = null;
        
        List<ExprNodeDesc> children = new ArrayList<ExprNodeDesc>();
        
        if (png.isConjunctive()) {
            builder.startAnd();
            
            exprNodeDesc = new ExprNodeGenericFuncDesc(stringTypeInfo, FunctionRegistry.getFunctionInfo("and").getGenericUDF(), children);
        }
        else  {
            builder.startOr();
            
            exprNodeDesc = new ExprNodeGenericFuncDesc(stringTypeInfo, FunctionRegistry.getFunctionInfo("or").getGenericUDF(), children);
        }

        ExprNodeGenericFuncDesc current = null;
        int i = 0;
        // After normalize every group holds at least two children, so the first node built always
        // gets both of its operands.
        for(ParseNode kid : png.getChildren()) {
            if(kid.isLeaf()) {
                current = parseCmpNode(builder, (ParseNodeCmp)kid, decomposedColumns, readColumnNames);
            }
            else {
                current = parseGroupNode (builder, (ParseNodeGroup)kid, decomposedColumns, readColumnNames);
            }
            if(i<2) {
                children.add(current);
            }
            else {
                ExprNodeGenericFuncDesc desc = exprNodeDesc;
                children = new ArrayList<ExprNodeDesc>();
                
                if (png.isConjunctive()) {
                    exprNodeDesc = new ExprNodeGenericFuncDesc(stringTypeInfo, FunctionRegistry.getFunctionInfo("and").getGenericUDF(), children);
                }
                else  {
                    exprNodeDesc = new ExprNodeGenericFuncDesc(stringTypeInfo, FunctionRegistry.getFunctionInfo("or").getGenericUDF(), children);
                }
                
                children.add(desc);
                children.add(current);
            }
            i++;
        }
        
        // Closes the AND or OR opened above; nested groups and negated comparisons close their
        // own, so starts and ends stay paired.
        builder.end();
        
        return exprNodeDesc;
    }
}
