package melletec.frame.business;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// 业务注解类
@Retention(RetentionPolicy.RUNTIME)
public @interface Business
{
    // 是否校验权限
    boolean auth() default true;

    // 权限关键字
    String authKey() default "";

    // 是否启动事务
    boolean trans() default true;

    // 是否记录日志
    boolean log() default true;
}
