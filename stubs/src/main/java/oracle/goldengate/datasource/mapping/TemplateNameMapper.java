// Stand-in for the GoldenGate Java adapter API: resolves the keywords of a file or path name template.
package oracle.goldengate.datasource.mapping;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

public class TemplateNameMapper {
    private static final Pattern KEYWORD = Pattern.compile("\\$\\{(\\w*)");
    private static final Pattern LOWER_CASE = Pattern.compile("\\$\\{toLowerCase\\[(.*?)\\]\\}");
    private static final List<String> KEYWORDS =
            Arrays.asList("fullyQualifiedTableName", "groupName", "currentTimestamp", "toLowerCase");

    /** The name of the process (the Replicat group) that runs the handler. */
    private static String groupName = "";

    private String template;

    public static void setGroupName(String name) {
        groupName = name;
    }

    public void parseTemplate(String template) {
        Matcher m = KEYWORD.matcher(template);
        while (m.find()) {
            if (!KEYWORDS.contains(m.group(1))) {
                throw new ConfigException("Unknown keyword [" + m.group() + "] in the template [" + template + "].");
            }
        }
        this.template = template;
    }

    public void logState(StringBuilder sb) {
        sb.append(template);
    }

    /**
     * @return the template with its keywords replaced for the table; the transaction,
     *         operation and configuration serve keywords this stand-in does not know
     */
    public String performMapping(DsTransaction tx, DsOperation op, TableName tableName, boolean shortName,
            DsConfiguration conf) {
        String mapped = template.replace("${fullyQualifiedTableName}", tableName.getOriginalName())
                .replace("${groupName}", groupName)
                .replace("${currentTimestamp}", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS").format(new Date()));
        Matcher m = LOWER_CASE.matcher(mapped);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1).toLowerCase()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
