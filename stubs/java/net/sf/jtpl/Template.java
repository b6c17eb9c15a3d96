// Replacement for the jtpl template engine (outside code with no served jar). A template holds
// blocks marked <!-- BEGIN: name --> ... <!-- END: name -->, which may nest, and {VAR} variables.
// parse("main") or parse("main.row") fills a block with the assigned values and appends it to the
// block's output (a nested block's output lands where the block stands in its parent); out() gives
// the output of the top blocks. Variables never assigned come out empty.
package net.sf.jtpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	private static final Pattern BLOCK = Pattern.compile("<!--\\s*BEGIN:\\s*([\\w.]+)\\s*-->(.*?)<!--\\s*END:\\s*\\1\\s*-->", Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

	private final Map<String, String> blocks = new LinkedHashMap<String, String>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String template) {
		readBlocks("", template);
	}

	/** Stores each block's text with its inner blocks replaced by a {@code {_BLOCK_name}} mark. */
	private String readBlocks(String prefix, String text) {
		Matcher m = BLOCK.matcher(text);
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			String name = prefix + m.group(1);
			blocks.put(name, readBlocks(name + ".", m.group(2)));
			parsed.put(name, new StringBuilder());
			m.appendReplacement(rest, Matcher.quoteReplacement("{_BLOCK_" + name.replace('.', '_') + "}"));
		}
		m.appendTail(rest);
		return rest.toString();
	}

	public void assign(String name, String value) {
		vars.put(name, value);
	}

	public void parse(String blockName) {
		String text = blocks.get(blockName);
		if (text == null) {
			throw new IllegalArgumentException("no block " + blockName);
		}
		for (String child : blocks.keySet()) {
			if (child.startsWith(blockName + ".") && child.indexOf('.', blockName.length() + 1) < 0) {
				text = text.replace("{_BLOCK_" + child.replace('.', '_') + "}", parsed.get(child).toString());
				parsed.get(child).setLength(0);
			}
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = vars.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		parsed.get(blockName).append(out);
	}

	public String out() {
		StringBuilder out = new StringBuilder();
		for (String name : blocks.keySet()) {
			if (name.indexOf('.') < 0) {
				out.append(parsed.get(name));
			}
		}
		if (out.length() == 0) {
			throw new IllegalStateException("no block was parsed");
		}
		return out.toString();
	}
}
