/*
 * Builds a string such as Name[f1=v1, f2=v2] from a semicolon-separated list of field names,
 * paired by index with values.
 */
package mong.moptt.view;

public abstract class ToStringHelper
{
	public static String formatFields(Object[] values, Class cls, String fields)
	{
		// An empty field string yields Name[]. values must hold at least as many entries as there
		// are names.
		String[] myFields = fields.length() == 0 ? new String[0] : fields.split(";");

		StringBuilder sb = new StringBuilder();
		sb.append(cls.getSimpleName());
		sb.append("[");
		for (int i = 0; i < myFields.length; i++)
		{
			sb.append(myFields[i]);
			sb.append("=");
			sb.append(values[i]);
			if (i != myFields.length - 1)
				sb.append(", ");
		}

		sb.append("]");
		return sb.toString();
	}
}
