/*
 * Feeds Setup.parse QR texts: blank or non-GLIMR1 input and non-http schemes give Bad messages, an
 * empty route= value keeps its default, and quotes let a value contain a space.
 */
package com.garritec.route

import org.junit.Assert.assertEquals
import org.junit.Test

class SetupTest {
    @Test fun parse() {
        assertEquals(Setup.Result.Bad("빈 QR 입니다"), Setup.parse("  "))
        assertEquals(Setup.Result.Bad("길 안내 설정 QR 이 아닙니다"), Setup.parse("WIFI:S:x"))
        assertEquals(Setup.Result.Ok(Setup.Conf(find = "http://f")), Setup.parse("GLIMR1 route= find=http://f"))
        assertEquals(Setup.Result.Bad("주소는 http:// 나 https:// 로 시작해야 합니다"), Setup.parse("GLIMR1 find=ftp://f"))
        assertEquals(Setup.Result.Ok(Setup.Conf(route = "http://r/a b")), Setup.parse("GLIMR1 route=\"http://r/a b\""))
    }
}
