/*
 * A serializable record of one UUM_USERTOROLE row, linking a UUM_USER ID to a ROLE_ID under its
 * own ID key.
 */
package melletec.uum.schema;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户角色，每个字段对应一列
 */
@Table(name = "UUM_USERTOROLE")
public class Usertorole implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer ID;
	private Integer USER_ID;
	private Integer ROLE_ID;
}
