/*
 * A serializable record of one UUM_USERTEMPLATE row; USER_ID holds a UUM_USER ID, which a
 * ref-field link fills when the row is inserted together with its user.
 */
package melletec.uum.schema;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 用户模板，每个字段对应一列
 */
@Table(name = "UUM_USERTEMPLATE")
public class Usertemplate implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer ID;
	private Integer USER_ID;
	private String BACKGROUND_IMAGE;
	private String PAGE_INDEX;
	private String REPORT_INDEX;
}
