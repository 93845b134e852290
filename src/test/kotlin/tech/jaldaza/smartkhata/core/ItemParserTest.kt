/*
 * Checks the spoken-order parser on Hindi, romanised Hindi and English, its number-word reader,
 * and the row and shop-word matchers Bolchal and ShopTalk.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tech.jaldaza.smartkhata.core.ItemParser.Item

class ItemParserTest {
    @Test fun readsHindiAndEnglishOrders() {
        // Quantities come back in thousandths of a unit, so "do kilo" is 2000 with unit kg and "ek
        // packet" is 1000.
        assertEquals(listOf(Item("cheeni", 2000, "kg"), Item("namak", 1000, "packet")),
            ItemParser.parse("do kilo cheeni aur ek packet namak").items)
        assertEquals(listOf(Item("चीनी", 2000, "kg"), Item("नमक", 1000, "packet")),
            ItemParser.parse("दो किलो चीनी और एक पैकेट नमक").items)
        // Prices are in paise: "80 rupees" becomes 8000.
        assertEquals(listOf(Item("sugar", 2000, "kg", 8000), Item("salt", 1000, "packet", 2000)),
            ItemParser.parse("2 kg sugar 80 rupees, 1 packet salt 20").items)
        assertEquals(50000L, ItemParser.parse("total 500").total)
        // "kar do" asks for something; its "do" is not the number two.
        assertNull(ItemParser.parse("haan kar do").total)
    }

    @Test fun readsNumberWords() {
        fun n(s: String) = ItemParser.readNumber(ItemParser.normalize(s).split(' '), 0)
        // readNumber returns the value times 1000 and the count of tokens used. So "do sau
        // pachaas" is 250 over three tokens, and "dedh kilo" is 1.5 with "kilo" left unread.
        assertEquals(250_000L to 3, n("do sau pachaas"))
        assertEquals(350_000L to 3, n("saade teen sau"))
        assertEquals(5_200_000L to 4, n("5 hazaar do sau"))
        assertEquals(1500L to 1, n("dedh kilo"))
        assertNull(n("chawal"))
    }

    @Test fun rowPriceAndFoldedShopWords() {
        // "teesra wala" picks row 3, and the price of 20 becomes 2000 paise.
        assertEquals(Bolchal.Act.PriceAt(Bolchal.Which.N(3), 2000), Bolchal.read("teesra wala daam 20 kar"))
        assertEquals(ShopTalk.Kind.DUE, ShopTalk.hit("theek hai balance bata"))
        // Joined spellings: "hatado" clears, "chadado" with yes confirms.
        assertEquals(ShopTalk.Kind.CLEAR, ShopTalk.hit("sab hatado"))
        assertEquals(ShopTalk.Kind.YES, ShopTalk.hit("haan chadado"))
    }
}
