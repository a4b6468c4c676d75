package com.talvolio.database

import com.talvolio.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The city table and search history the city and search jobs read, on the database MyApp opens at start. */
@RunWith(RobolectricTestRunner::class)
class DatabaseActionTest {

    @Test
    fun cityListIsGroupedByLetterAndCitiesAreFoundByNameWithOrWithoutShi() {
        val cities = CityDataBaseAction.queryCityList()
        val letters = cities.map { it.letter }
        // CityActivity indexes the first row of each letter's run, so each letter must form one run, A to Z.
        assertTrue(cities.size > 20)
        assertEquals(letters.sorted(), letters)

        val beijing = CityDataBaseAction.queryCityByName("北京")
        // The location SDK names the city "北京市".
        val located = CityDataBaseAction.queryCityByName("北京市")
        assertEquals("北京", beijing.name)
        assertEquals("B", beijing.letter)
        assertEquals(beijing.city_id, located.city_id)
        assertEquals(39.9, beijing.latitude, 0.2)
        assertEquals(116.4, beijing.longitude, 0.2)
        // Every hot city CityActivity offers is in the table.
        for (name in listOf("石家庄", "天津", "上海", "广州", "唐山")) assertNotNull(name, CityDataBaseAction.queryCityByName(name))
        assertNull(CityDataBaseAction.queryCityByName("不存在市"))
        assertNull(CityDataBaseAction.queryCityByName(null))
    }

    @Test
    fun historyIsNewestFirstWithoutDuplicatesAndSurvivesTheStartScriptRunAgain() {
        SearchHistoryDBAction.clearHistory()
        SearchHistoryDBAction.insertHistory("国贸")
        SearchHistoryDBAction.insertHistory("望京")
        SearchHistoryDBAction.insertHistory("国贸")
        assertEquals(listOf("国贸", "望京"), SearchHistoryDBAction.queryHistoryList())

        // MyApp runs onCreate at every launch, on a database that already holds everything.
        val cityCount = CityDataBaseAction.queryCityList().size
        val db = MyApp.mDataBaseClient.writableDatabase
        MyApp.mDataBaseClient.onCreate(db)
        MyApp.mDataBaseClient.onCreate(db)
        assertEquals(cityCount, CityDataBaseAction.queryCityList().size)
        assertEquals(listOf("国贸", "望京"), SearchHistoryDBAction.queryHistoryList())

        SearchHistoryDBAction.clearHistory()
        assertEquals(emptyList<String>(), SearchHistoryDBAction.queryHistoryList())
    }
}
