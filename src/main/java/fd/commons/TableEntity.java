/*
 * Base for row objects that keeps a set of column names flagged as null and prints its fields by
 * reflection, while subclasses say which properties are primary keys.
 */
package fd.commons;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class TableEntity {
	protected Set evalNullColumnNames = new HashSet();

	public static String TABLE_NAME() {
		return null;
	}

	public abstract boolean isPrimaryKey(String propertyName);

	public void putNullColumnNames(String[] colnames) {
		if (colnames == null) {
			return;
		}
		for (int i = 0; i < colnames.length; i++)
			this.evalNullColumnNames.add(colnames[i]);
	}

	public void putNullColumnNames(Set nullColumnNames) {
		if (nullColumnNames == null) {
			return;
		}
		// Stores the caller's set itself, so names added earlier are dropped and later additions
		// land in that set.
		this.evalNullColumnNames = nullColumnNames;
	}

	public Set getNullColumnNames() {
		return this.evalNullColumnNames;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
