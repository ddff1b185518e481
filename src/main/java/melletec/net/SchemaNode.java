package melletec.net;

import java.util.List;

/**
 * Tree node for sample XML: children with nodeType 1 become attributes, the others child elements.
 */
public class SchemaNode
{
	/**
	 * 节点名称
	 */
	public String	name;

	/**
	 * 节点描述
	 */
	public String	nodeDesc;

	/**
	 * 节点类型，1 表示属性
	 */
	public int		nodeType;

	/**
	 * 节点命名空间<br/>
	 * 为null时，与父节点NS相同
	 */
	public String	targetNamespace;

	/**
	 * 节点数据类型
	 */
	public String	dataType;

	/**
	 * 子节点
	 */
	public List<SchemaNode>	nodes;

	/**
	 * 子元素是否使用限定命名空间，为false时输出 xmlns=""
	 */
	public boolean			elementForm	= true;
}
