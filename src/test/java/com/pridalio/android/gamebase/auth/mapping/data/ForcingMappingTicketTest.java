/*
 * Checks that ForcingMappingTicket.from gives null for an error with no forcingMappingTicket
 * extra. When the extra is present, its JSON is read into the ticket's fields, including the
 * numeric expirationDate and the nested extraParams map.
 */
package com.pridalio.android.gamebase.auth.mapping.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridalio.android.gamebase.base.GamebaseException;

import org.junit.Test;

public class ForcingMappingTicketTest {

    @Test
    public void readsTheTicketFromTheErrorExtraAndNullWithoutOne() {
        GamebaseException error = new GamebaseException("login", 3302, "already mapped");
        assertNull(ForcingMappingTicket.from(error));

        error.putExtra("forcingMappingTicket",
            "{\"mappedUserId\":\"user-1\",\"idPCode\":\"google\",\"expirationDate\":1700000000000,"
                + "\"forcingMappingKey\":\"fmk\",\"extraParams\":{\"a\":\"b\"}}");
        ForcingMappingTicket ticket = ForcingMappingTicket.from(error);

        assertEquals("user-1", ticket.mappedUserId);
        assertEquals("google", ticket.idPCode);
        // The L suffix makes this a long comparison; as an int literal this value would not
        // compile.
        assertEquals(1700000000000L, ticket.expirationDate);
        assertEquals("fmk", ticket.forcingMappingKey);
        assertEquals("b", ticket.extraParams.get("a"));
    }
}
