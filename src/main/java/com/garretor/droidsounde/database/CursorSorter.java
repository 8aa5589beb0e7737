/*
 * Sorts in-memory rows by an SQL-style ORDER BY string and wraps them in a MatrixCursor with the
 * given columns. The expression is parsed into terms against an upper-cased column index. The rows
 * list is then sorted in place once per term, last term first. Null cells sort first; some column
 * names compare as integers and the rest as text, with optional case folding.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CursorSorter {

	private CursorSorter() {}
	

	/**
	 * Sorts the caller's list itself. With a null or blank expression, rows keep their given
	 * order.
	 */
	public static MatrixCursor buildSorted(List<Object[]> rows, String[] columns, String orderByExpr) {
		if (orderByExpr != null && !orderByExpr.trim().isEmpty()) {
			Map<String,Integer> idx = indexColumns(columns);
			List<OrderTerm> terms = parseOrderBy(orderByExpr, idx);

			// Stable sorts applied from the last term to the first
			for (int t = terms.size() - 1; t >= 0; t--) {
				final OrderTerm term = terms.get(t);
				Collections.sort(rows, (r1, r2) -> compareCell(r1, r2, term));
			}
		}

		MatrixCursor out = new MatrixCursor(columns, rows.size());
		for (Object[] r : rows) {
			out.addRow(r);
		}
		return out;
	}

	private static int compareCell(Object[] r1, Object[] r2, OrderTerm term) {
		// An index beyond the end of a short row counts as a null cell.
		Object a = (term.idx >= 0 && term.idx < r1.length) ? r1[term.idx] : null;
		Object b = (term.idx >= 0 && term.idx < r2.length) ? r2[term.idx] : null;

		int cmp = 0;
		if (a == b) {
			cmp = 0;
		} else if (a == null) {
			// Nulls rank lowest before desc is applied, so they come last in a descending sort.
			cmp = -1;
		} else if (b == null) {
			cmp = 1;
		} else if (term.numeric && a instanceof Number && b instanceof Number) {
			// Fractions are truncated, so 1.2 and 1.9 compare equal.
			long la = ((Number)a).longValue();
			long lb = ((Number)b).longValue();
			cmp = Long.compare(la, lb);
		} else if (!term.numeric) {
			cmp = compareText(String.valueOf(a), String.valueOf(b), term.nocase);
		} else {
			try {
				// Numeric columns holding text compare by parsed value, so "10" follows "9". If
				// either value fails to parse, both compare as text.
				long la = Long.parseLong(a.toString());
				long lb = Long.parseLong(b.toString());
				cmp = Long.compare(la, lb);
			} catch (NumberFormatException e) {
				cmp = compareText(a.toString(), b.toString(), term.nocase);
			}
		}

		return term.desc ? -cmp : cmp;
	}

	private static int compareText(String s1, String s2, boolean nocase) {
		if (nocase) {
			int t = s1.compareToIgnoreCase(s2);
			if (t != 0) return t;
			// Ties after case folding fall back to exact comparison so the order is fixed, for
			// example "ABC" before "abc".
			return s1.compareTo(s2);
		}
		return s1.compareTo(s2);
	}

	private static Map<String,Integer> indexColumns(String[] cols) {
		Map<String,Integer> m = new HashMap<>(cols.length * 2);
		for (int i = 0; i < cols.length; i++) {
			// Keys are upper-cased so lookups ignore case. A repeated column name keeps its last
			// index.
			m.put(cols[i].toUpperCase(Locale.ROOT), i);
		}
		// Lets "_id" in the order string find a column named ID.
		if (m.containsKey("ID") && !m.containsKey("_ID")) {
			m.put("_ID", m.get("ID"));
		}
		return m;
	}

	private static List<OrderTerm> parseOrderBy(String orderByExpr, Map<String,Integer> colIdx) {
		List<OrderTerm> terms = new ArrayList<>();
		String[] parts = orderByExpr.split(",");
		for (String part0 : parts) {
			String part = part0.trim();
			if (part.isEmpty()) continue;
			// Only the first word names the column, and a table prefix is dropped. For example,
			// "f.title COLLATE NOCASE DESC" yields TITLE, descending, case-folded.
			String token = part.split("\\s+")[0];
			int dot = token.indexOf('.');
			if (dot >= 0 && dot < token.length() - 1) {
				token = token.substring(dot + 1);
			}
			String colName = token.toUpperCase(Locale.ROOT);

			Integer idx = colIdx.get(colName);
			// Terms that name unknown columns are ignored.
			if (idx == null) continue;


			boolean desc = false;
			String lower = part.toUpperCase(Locale.ROOT);
			if (lower.contains(" DESC")) desc = true;

			boolean nocase = lower.contains("COLLATE NOCASE");

			// These columns compare as integers; all others compare as text.
			boolean numeric = switch (colName) {
				case "TYPE", "FILESIZE", "DATE", "_ID", "DATASOURCE", "SIZE" -> true;
				default -> false;
			};

			terms.add(new OrderTerm(idx, desc, numeric, nocase));
	}
		return terms;
	}

	private static class OrderTerm {

		final int idx;

		final boolean desc;

		final boolean numeric;

		final boolean nocase;
		OrderTerm(int idx, boolean desc, boolean numeric, boolean nocase) {
			this.idx = idx;
			this.desc = desc;
			this.numeric = numeric;
			this.nocase = nocase;
		}
	}
}
