/*
 * Serves Graph data with one user, alice. It then checks that the Graph singleton obtains a
 * non-empty token from the program's settings, and that getAzureUserIdViaRest returns her id and
 * null for an unknown mail. Last, it checks that the SDK clients from getGraphClientFromGraph and
 * getInstance().getGraphClient() both run mail filters against the same data.
 */
package com.pg.graph.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.graph.models.User;
import com.pg.TestGraph;
import com.pg.service.impl.MSServiceImpl;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The Graph helper signs in with the program's settings and the service finds users through it.
 */
class GraphTest {

	@Test
	void userLookUpsFindOnlyUsersGraphKnows() {
		ObjectNode data = TestGraph.data();
		data.putArray("users").addObject().put("id", "id-alice").put("mail", "alice@contoso.example")
				.put("userPrincipalName", "alice@contoso.example").put("displayName", "Alice");
		TestGraph.serve(data);

		String token = Graph.getInstance().getAccessToken();
		assertFalse(token.isEmpty());
		assertEquals("id-alice", MSServiceImpl.getAzureUserIdViaRest(token, "alice@contoso.example"));
		assertNull(MSServiceImpl.getAzureUserIdViaRest(token, "bob@contoso.example"));

		List<User> found = Graph.getGraphClientFromGraph().users().buildRequest()
				.filter("mail eq 'alice@contoso.example'").top(1).get().getCurrentPage();
		assertEquals("id-alice", found.get(0).id);
		// The doubled quote is the OData escape for a single quote inside a string literal. The
		// filter must parse and simply match no one.
		assertTrue(Graph.getInstance().getGraphClient().users().buildRequest().filter("mail eq 'o''neil@contoso.example'")
				.top(1).get().getCurrentPage().isEmpty());
	}
}
