/*
 * Holds fallback plan pricing for the purchase page and derives per-day prices and discount
 * percentages from it. Offer rows carry yuan prices, while a separate cents table keyed by plan
 * key and periodKey supplies the USD display prices. The USD helpers chain cents to dollars, then
 * to formatted text or a per-day price. Discounts in both currencies compare an offer with the
 * shortest-period offer in the same list.
 */
package com.belnetix.app.data

import java.util.Locale
import kotlin.math.roundToInt

/**
 * 套餐购买页定价表（展示用兜底）。
 * 赠送天数 giftDays 为各档位附带的赠送天数。
 */
object PurchasePricing {

    const val PLAN_BRONZE = "bronze"
    const val PLAN_PLATINUM = "platinum"

    /** periodKey：weekly | monthly | quarterly | yearly。 */
    data class Offer(
        val periodKey: String,
        val priceYuan: Int,
        val days: Int,
        val giftDays: Int,
    )

    val BRONZE: List<Offer> = listOf(
        Offer("weekly", 12, 7, 3),
        Offer("monthly", 26, 30, 7),
        Offer("quarterly", 72, 90, 15),
        Offer("yearly", 248, 365, 30),
    )

    val PLATINUM: List<Offer> = listOf(
        Offer("monthly", 36, 30, 7),
        Offer("quarterly", 98, 90, 15),
        Offer("yearly", 328, 365, 30),
    )

    /**
     * Any key other than PLAN_PLATINUM, including an unknown one, gets the bronze list.
     */
    fun offers(planKey: String): List<Offer> =
        if (planKey == PLAN_PLATINUM) PLATINUM else BRONZE

    /** 日均价（元/天）。 */
    fun dailyPrice(offer: Offer): Double = offer.priceYuan.toDouble() / offer.days

    /** 相对档位内最短周期日均价的折扣百分比，四舍五入。 */
    fun discountPercent(offers: List<Offer>, offer: Offer): Int {
        // The baseline is the offer with the fewest days. An empty list yields 0.
        val baseline = offers.minByOrNull { it.days } ?: return 0
        val base = dailyPrice(baseline)
        if (base <= 0) return 0
        // Example: bronze yearly costs 248/365 ≈ 0.679 per day and bronze weekly costs 12/7 ≈
        // 1.714 per day. That gives (1 − 0.396) × 100 ≈ 60.4, which rounds to 60.
        return ((1 - dailyPrice(offer) / base) * 100).roundToInt()
    }

    // ---- USD 展示价：每个“档位 × 周期”对应整数美分 ----
    private val USD_DISPLAY_CENTS: Map<String, Map<String, Int>> = mapOf(
        PLAN_BRONZE to mapOf(
            "weekly" to 199,
            "monthly" to 399,
            "quarterly" to 999,
            "yearly" to 3499,
        ),
        PLAN_PLATINUM to mapOf(
            "monthly" to 499,
            "quarterly" to 1399,
            "yearly" to 4599,
        ),
    )

    /** 档位周期的 USD 展示整数美分。未配置时抛 IllegalArgumentException。 */
    fun displayPriceUsdCents(planKey: String, offer: Offer): Int =
        USD_DISPLAY_CENTS[planKey]?.get(offer.periodKey)
            ?: throw IllegalArgumentException("no USD display price for $planKey/${offer.periodKey}")

    /** USD 展示价（美元数）。 */
    fun displayPriceUsd(planKey: String, offer: Offer): Double =
        displayPriceUsdCents(planKey, offer) / 100.0

    /** 展示价文案（美元，两位小数）。 */
    fun displayPriceText(planKey: String, offer: Offer): String =
        String.format(Locale.US, "$%.2f", displayPriceUsd(planKey, offer))

    /** 档位内某周期的 USD 日均价。 */
    fun dailyPriceUsd(planKey: String, offer: Offer): Double =
        displayPriceUsd(planKey, offer) / offer.days

    /** 相对档位内最短周期 USD 日均价的折扣百分比，四舍五入。 */
    fun discountPercentUsd(planKey: String, offers: List<Offer>, offer: Offer): Int {
        // Every offer in the list, including the baseline, must have a cents entry under planKey,
        // or displayPriceUsdCents throws. For example, passing the bronze offers with the platinum
        // key fails on weekly.
        val baseline = offers.minByOrNull { it.days } ?: return 0
        val base = dailyPriceUsd(planKey, baseline)
        if (base <= 0) return 0
        // Example: bronze yearly costs 34.99/365 ≈ 0.0959 per day and bronze weekly costs 1.99/7 ≈
        // 0.2843 per day, which gives about 66.
        return ((1 - dailyPriceUsd(planKey, offer) / base) * 100).roundToInt()
    }
}
