/*
 * Robolectric tests of the fault-code knowledge-base screen and the brief screen against a local
 * server started before each test. The query helper types a code and presses the query button.
 * Results arrive asynchronously, so tests wait for list rows or a toast before checking them. The
 * cases cover the fields of a row, removal of the progress dialog, empty and unknown input, and
 * answers from a cache once the server is stopped.
 */
package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

public class TroubleLookupTest extends AppTestBase {

	@Before
	public void serverUp() throws Exception {
		startServer();
	}

	/**
	 * Returns as soon as the button is clicked, before any answer; callers must wait for rows or a
	 * toast.
	 */
	private OBDTroubleKnowledgeActivity query(String code) {
		OBDTroubleKnowledgeActivity kb = start(OBDTroubleKnowledgeActivity.class);
		((EditText) kb.findViewById(R.id.editTxtContent)).setText(code);
		click(kb, R.id.query_btn);
		return kb;
	}

	private ListView waitForRows(final Activity activity, final int listId) throws Exception {
		final ListView list = (ListView) activity.findViewById(listId);
		// Both conditions are needed: the adapter may still be null, or set but empty, while the
		// lookup runs.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void knowledgeBaseListsTypedCode() throws Exception {
		ListView list = waitForRows(query("P0133"), R.id.lstview);
		assertEquals(1, list.getAdapter().getCount());
		// The title field shows the system name, not the code.
		assertEquals("动力系统", text(list, 0, R.id.titletxt));
		assertEquals("P0133", text(list, 0, R.id.codetxt));
		assertEquals("氧传感器电路响应过慢（第1排传感器1）", text(list, 0, R.id.nameCNtxt));
		assertEquals("O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", text(list, 0, R.id.nameENtxt));
		assertEquals("通用", text(list, 0, R.id.rangetxt));
		assertEquals("前氧传感器老化或受污染，排气泄漏", text(list, 0, R.id.contenttxt));
	}

	@Test
	public void briefListsServerRowsAndClosesDialog() throws Exception {
		Intent intent = new Intent(app, OBDTroubleCodeBriefActivity.class).putExtra("trouble_code", "P0300");
		OBDTroubleCodeBriefActivity brief = start(OBDTroubleCodeBriefActivity.class, intent);
		ListView list = waitForRows(brief, R.id.trouble_list);
		// In this list the view with the id trouble_code holds the system name; the code itself is
		// not shown in this row.
		assertEquals("动力系统", text(list, 0, R.id.trouble_code));
		assertEquals("检测到随机或多缸失火", text(list, 0, R.id.trouble_name_cn));
		assertEquals("Random/Multiple Cylinder Misfire Detected", text(list, 0, R.id.trouble_name_en));
		assertEquals("火花塞、点火线圈或喷油器故障，进气泄漏", text(list, 0, R.id.trouble_brief));
		// the progress dialog is removed (Robolectric's removeDialog leaves it on screen)
		assertNull(shadowOf(brief).getDialogById(0));

		// no row on the server: the dialog goes all the same and the list stays empty
		intent.putExtra("trouble_code", "P2FFF");
		// The same intent is reused with a new extra, so this is a fresh activity. Here the
		// adapter exists but is empty, unlike the knowledge-base screen, which leaves its adapter
		// null for an unknown code.
		final OBDTroubleCodeBriefActivity unknown = start(OBDTroubleCodeBriefActivity.class, intent);
		waitFor(() -> shadowOf(unknown).getDialogById(0) == null);
		assertEquals(0, ((ListView) unknown.findViewById(R.id.trouble_list)).getAdapter().getCount());
	}

	@Test
	public void emptyFieldAndUnknownCode() throws Exception {
		OBDTroubleKnowledgeActivity kb = query("");
		// An empty field is rejected before any request, so no dialog is ever shown.
		assertEquals("请输入故障码", toast());
		assertNull(shadowOf(kb).getLastShownDialogId());

		kb = query("P1FFF");
		waitFor(() -> "未获取到该故障码的相关信息！".equals(toast()));
		assertNull(shadowOf(kb).getDialogById(0));
		assertNull(((ListView) kb.findViewById(R.id.lstview)).getAdapter());
	}

	@Test
	public void serverDownAnswersFromCacheOnly() throws Exception {
		// The first query, made with the server up, is what puts P0118 into the cache that the
		// later query reads.
		waitForRows(query("P0118"), R.id.lstview);
		server.stop();
		server = null;

		ListView list = waitForRows(query("P0118"), R.id.lstview);
		assertEquals("发动机冷却液温度传感器电路输入过高", text(list, 0, R.id.nameCNtxt));

		// P0562 was never fetched while the server was up, so with no cache entry the lookup fails
		// with the same toast.
		query("P0562");
		waitFor(() -> "未获取到该故障码的相关信息！".equals(toast()));
	}
}
