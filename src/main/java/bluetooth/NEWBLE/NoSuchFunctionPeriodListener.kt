/*
 * Hint-window confirm callback whose handler is empty, so confirming starts no further action.
 */
package bluetooth.NEWBLE

import bluetooth.view.AreaAddWindowHint

/**
 * “此功能暂未开放”提示框的确认事件，确认后不做处理
 */
internal class NoSuchFunctionPeriodListener : AreaAddWindowHint.PeriodListener {
    override fun refreshListener(string: String?) {
    }
}
