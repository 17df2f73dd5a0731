' 引数を持たないマクロを呼び出すスクリプト
' 使い方: wscript CallMacroArg0.vbs <ブックのパス> <マクロ名>
Option Explicit

Dim excel, book
Set excel = CreateObject("Excel.Application")
excel.Visible = False
excel.DisplayAlerts = False

Set book = excel.Workbooks.Open(WScript.Arguments(0))
excel.Run "'" & book.Name & "'!" & WScript.Arguments(1)
book.Save
book.Close False
excel.Quit
