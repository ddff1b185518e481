package melletec.net;

import java.util.List;

/**
 * 端口
 * 
 */
public class WebServicePort extends WebServiceNode
{
    /**
     * 端口名称
     */
    public String name;
    /**
     * 服务地址
     */
    public String location;
    /**
     * 服务方法集合
     */
    public List<WebServiceOperation> operations;
    
}
