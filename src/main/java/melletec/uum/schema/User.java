/*
 * A serializable record of one UUM_USER row: each private field maps to the column of the same
 * name, and ID is the key.
 */
package melletec.uum.schema;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户，每个字段对应一列
 */
@Table(name = "UUM_USER")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * When an insert leaves this key out, the database assigns it, and a key that is given is
	 * stored as it stands.
	 */
	@Id
	private Integer ID;
	private String LOGIN_NAME;
	private String PASSWORD;
	private String USER_NAME;
	private Integer USER_TYPE;
	private String USER_CARD;
	private Integer SEX;
	private Date BIRTHDAY;
	private String EMAIL;
	private String MOBILE_PHONE;
	private String ADDRESS;
	private String DESCRIPTION;
	private Integer STATE;
	private Integer RIGHT_LEVEL;
	/** 应用参数（XML文本） */
	private String APP_PARAM;
	private Date CREATE_TIME;
}
