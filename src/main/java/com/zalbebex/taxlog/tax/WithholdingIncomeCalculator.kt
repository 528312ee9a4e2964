/*
 * Per-payment pre-withholding of labour remuneration, manuscript fees and royalties. These incomes
 * are withheld on each payment here and later counted into the annual settlement at a reduced
 * share, which annualIncluded reports.
 */
package com.zalbebex.taxlog.tax

/** 预扣项目；[annualShare] 为次年汇算计入综合所得的比例（稿酬 80% × 70% = 56%）。 */
enum class WithholdingIncomeType(val annualShare: Double) {
    LABOR(0.8),
    MANUSCRIPT(0.56),
    ROYALTY(0.8)
}

data class WithholdingIncomeResult(
    val tax: Double,
    val netIncome: Double,
    val expenseDeducted: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val annualIncluded: Double
)

object WithholdingIncomeCalculator {
    /** 劳务报酬预扣率表：20% / 超过 2 万 30% 减 2000 / 超过 5 万 40% 减 7000。 */
    private val LABOR = TaxTables.table(
        Triple(20000.0, 0.20, 0.0), Triple(50000.0, 0.30, 2000.0), Triple(TaxTables.INF, 0.40, 7000.0)
    )

    /** 稿酬、特许权使用费：比例预扣率 20%。 */
    private val FLAT = TaxTables.table(Triple(TaxTables.INF, 0.20, 0.0))

    /**
     * 每次收入不超过 4000 减除 800，超过 4000 减除 20%；稿酬再减按 70% 计算。
     */
    fun calculate(type: WithholdingIncomeType, income: Double): WithholdingIncomeResult {
        val amount = income.coerceAtLeast(0.0)
        val expense = Money.round(if (amount <= 4000.0) minOf(800.0, amount) else amount * 0.2)
        var taxable = amount - expense
        if (type == WithholdingIncomeType.MANUSCRIPT) taxable *= 0.7
        taxable = Money.round(taxable)
        val table = if (type == WithholdingIncomeType.LABOR) LABOR else FLAT
        val tax = table.tax(taxable)
        return WithholdingIncomeResult(
            tax = tax,
            netIncome = Money.round(amount - tax),
            expenseDeducted = expense,
            taxableIncome = taxable,
            bracket = table.bracketOf(taxable),
            annualIncluded = Money.round(amount * type.annualShare)
        )
    }
}
