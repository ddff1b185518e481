/*
 * Stand-in: the uorm library is served by no package registry. This small class replaces its
 * SqlParameter: a parameter's name and value, which melletec.frame.dataaccess.Dao binds in order.
 */
package org.uorm.dao.common;

public class SqlParameter {
    private String name;
    private Object value;

    public SqlParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
