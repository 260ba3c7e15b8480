/*
 * Renders a time-to-metrics map as an HTML table. StatisticsTable supplies the column names, which
 * become one header row of th cells. Each list from getColumnValues becomes a row of td cells.
 */
package com.brisavio.stats.result;

import com.brisavio.stats.data.StatisticsTable;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class HTMLTypeStrategy implements ResultTypeStrategy {
    @Override
    public String processResult(Map<Long, Map<String, String>> result) {
        StatisticsTable table = new StatisticsTable(result);

        StringBuilder html = new StringBuilder("<table>");
        appendRow(html, "th", table.getColumnNames());
        for (List<String> values : table.getColumnValues()) {
            appendRow(html, "td", values);
        }

        return html.append("</table>").toString();
    }

    private static void appendRow(StringBuilder html, String cellTag, List<String> cells) {
        html.append("<tr>");
        for (String cell : cells) {
            // Every cell is HTML-escaped, so a value containing "<" is written as "&lt;" and
            // cannot break the table markup.
            html.append('<').append(cellTag).append('>').append(StringEscapeUtils.escapeHtml(cell))
                    .append("</").append(cellTag).append('>');
        }
        html.append("</tr>");
    }
}
