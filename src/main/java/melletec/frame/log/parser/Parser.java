package melletec.frame.log.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title: 日志解析器注解</p>
 * <p>Description: 用于标注一个日志解析器，篇标注于日志解析器的类上
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parser {

    /**
     * 解析表达式判断正则 例：eq表达式
     * 必须设置；isDefRegex为true时，将在其后追加<"\\(\\w+:'[^']*'(,\\w+:'[^']*')*\\)">
     * 如果精确解析表达式，请先修改isDefRegex一起使用
     * @return 解析表达式正则式
     */
    String operator() default "";

    /**
     * 是否为默认解析表达式，表达式带上参数内容
     * @return 是否默认
     */
    boolean isDefRegex() default true;
}
