/*
 * Holds the radio app's fixed Compose slot contents as lambdas in one object: tab icons and
 * labels, button bodies, text-field decorations, dialog titles, a story card, and the volume
 * slider's thumb and track. Each val is initialised once, when the object is first accessed, so
 * every caller passes the same lambda instance, and composables taking these slots see an
 * unchanged parameter on each recomposition. The receiver types match the slots they are handed
 * to: RowScope for button content, ColumnScope for the story, and SliderState for the slider
 * parts. None reads any state except MaterialTheme and, for the track, the slider state passed in.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in covers SliderState and SliderDefaults.Track, which Material 3 marks as experimental;
 * without it the compiler flags their use in the slider lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object RadioAppScreenSingletons {

	internal val historyTabIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.History, contentDescription = "Músicas que passaram", Modifier.size(20.dp))
	}

	internal val historyTabLabel: @Composable () -> Unit = {
		Text("Passou")
	}

	/**
	 * The RowScope receiver lets this go straight into a Material 3 button's content slot; only
	 * the weight of labelMedium is changed, so size and spacing still follow the theme.
	 */
	internal val optimisePlaybackLabel: @Composable RowScope.() -> Unit = {
		Text(
			"Otimizar Reprodução",
			style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
		)
	}

	/**
	 * Tinted onPrimary, the theme colour for content on a primary-filled surface, and sized 28dp,
	 * larger than the 20dp history share icon.
	 */
	internal val shareNowPlayingIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Share, contentDescription = "Partilhar música à escuta", Modifier.size(28.dp), MaterialTheme.colorScheme.onPrimary)
	}

	/**
	 * The thumb ignores the SliderState it receives, so the 20dp circle looks the same at every
	 * value; both shadow and background use CircleShape, so the elevation matches the drawn
	 * circle.
	 */
	internal val volumeSliderThumb: @Composable (SliderState) -> Unit = {
		Box(
			Modifier
				.size(20.dp)
				.shadow(2.dp, CircleShape)
				.background(MaterialTheme.colorScheme.primary, CircleShape)
		)
	}

	/**
	 * The sliderState is forwarded so the track draws its active length from the slider's current
	 * value. At 6dp tall it sits under the 20dp thumb. The inactive part is primary at 0.25 alpha,
	 * so a fully opaque primary becomes a quarter-opacity copy of the same hue, and the filled and
	 * unfilled portions differ only in opacity.
	 */
	internal val volumeSliderTrack: @Composable (SliderState) -> Unit = { sliderState ->
		SliderDefaults.Track(
			sliderState,
			Modifier.height(6.dp),
			true,
			SliderDefaults.colors(
				activeTrackColor = MaterialTheme.colorScheme.primary,
				inactiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
			)
		)
	}

	internal val reloadNewsLabel: @Composable RowScope.() -> Unit = {
		Text("Recarregar")
	}

	/**
	 * The inner Column applies the 20dp padding, because the receiving column's own modifier
	 * belongs to the caller.
	 */
	internal val stationStoryContent: @Composable ColumnScope.() -> Unit = {
		Column(Modifier.padding(20.dp)) {
			Text(
				"A nossa História",
				style = MaterialTheme.typography.titleLarge.copy(
					color = MaterialTheme.colorScheme.primary,
					fontWeight = FontWeight.Bold
				)
			)
			Spacer(Modifier.height(12.dp))
			// Justified text with lineHeight set to 22sp explicitly, overriding whatever line
			// height bodyMedium supplies.
			Text(
				"A Emissora Horizonte foi criada por Tiago Ferraz, um entusiasta da rádio que iniciou a sua carreira nos tempos dos rádios piratas em Aveiro, por volta de 1984. A paixão pela rádio levou-o a fundar a sua própria emissora, transmitindo inicialmente através de equipamentos modestos, como um emissor F.M. um walkman e um rádio combi da marca Silvano. Com o tempo, a rádio evoluiu, acquiring novos equipamentos e expandindo a sua programação. Atualmente, a Emissora Horizonte transmite online a partir de Aveiro para o mundo inteiro, mantendo uma programação 100% em português e dedicando-se a oferecer uma seleção musical diversificada aos seus ouvintes. É uma estação pensada para todos, onde existem os grandes clássicos, as novas tendências e, acima de tudo, as vozes da comunidade.",
				textAlign = TextAlign.Justify,
				lineHeight = 22.sp,
				style = MaterialTheme.typography.bodyMedium
			)
		}
	}

	internal val nameFieldLabel: @Composable () -> Unit = {
		Text("Nome Completo")
	}

	internal val nameFieldPlaceholder: @Composable () -> Unit = {
		Text("Insira o seu nome")
	}

	/**
	 * The name, email and message icons pass a null contentDescription, so accessibility services
	 * skip them and the field label names the field instead; all three take the primary tint.
	 */
	internal val nameFieldIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Person, null, tint = MaterialTheme.colorScheme.primary)
	}

	internal val emailFieldLabel: @Composable () -> Unit = {
		Text("Endereço de E-mail")
	}

	internal val emailFieldPlaceholder: @Composable () -> Unit = {
		Text("o-seu-email@exemplo.com")
	}

	internal val emailFieldIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Email, null, tint = MaterialTheme.colorScheme.primary)
	}

	internal val messageFieldLabel: @Composable () -> Unit = {
		Text("Mensagem")
	}

	internal val messageFieldPlaceholder: @Composable () -> Unit = {
		Text("Escreva a sua mensagem...")
	}

	internal val messageFieldIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Message, null, tint = MaterialTheme.colorScheme.primary)
	}

	/**
	 * The check icon and the message sit 8dp apart and are centred vertically. The text uses
	 * onPrimaryContainer, the theme colour for content on primaryContainer surfaces, with
	 * bodySmall made bold.
	 */
	internal val feedbackSentNotice: @Composable () -> Unit = {
		Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
			Icon(Icons.Filled.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
			Text(
				"Submetido com sucesso!",
				style = MaterialTheme.typography.bodySmall.copy(
					color = MaterialTheme.colorScheme.onPrimaryContainer,
					fontWeight = FontWeight.Bold
				)
			)
		}
	}

	/**
	 * Icon, 8dp spacer and label fill the button's row in this order; the program button further
	 * down uses a 16dp icon and a 6dp gap for a more compact variant.
	 */
	internal val sendFeedbackButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Filled.Send, null, Modifier.size(18.dp))
		Spacer(Modifier.width(8.dp))
		Text(
			"Enviar para a Rádio",
			style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
		)
	}

	internal val closeNewsDialogLabel: @Composable RowScope.() -> Unit = {
		Text("Fechar")
	}

	internal val openInBrowserLabel: @Composable RowScope.() -> Unit = {
		Text("Abrir no Navegador")
	}

	internal val visitMixcloudButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Filled.Launch, null, Modifier.size(18.dp))
		Spacer(Modifier.width(8.dp))
		Text("Visitar Mixcloud Oficial", fontWeight = FontWeight.Bold)
	}

	internal val programMixcloudButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Filled.Launch, null, Modifier.size(16.dp))
		Spacer(Modifier.width(6.dp))
		Text("Mixcloud", fontSize = 13.sp, fontWeight = FontWeight.Bold)
	}

	internal val sleepTimerDialogTitle: @Composable () -> Unit = {
		Row(verticalAlignment = Alignment.CenterVertically) {
			Icon(Icons.Filled.Timer, "Temporizador", tint = MaterialTheme.colorScheme.primary)
			Spacer(Modifier.width(8.dp))
			Text("Temporizador")
		}
	}

	/**
	 * Kept separate from closeNewsDialogLabel although its content is identical, so either
	 * dialog's button text can change without affecting the other.
	 */
	internal val closeSleepTimerDialogLabel: @Composable RowScope.() -> Unit = {
		Text("Fechar")
	}

	/**
	 * A smaller share icon tinted primary rather than onPrimary, so it suits an ordinary surface
	 * instead of a primary-filled one.
	 */
	internal val shareHistoryTrackIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.Share, contentDescription = "Partilhar música", Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
	}

	internal val closeWebViewLabel: @Composable RowScope.() -> Unit = {
		Text("Fechar", fontWeight = FontWeight.SemiBold)
	}

	/**
	 * Uses a fixed ARGB colour rather than a theme colour, so this icon keeps the same tint in
	 * light and dark themes.
	 */
	internal val exitCarModeIcon: @Composable () -> Unit = {
		Icon(Icons.Filled.ArrowBack, contentDescription = "Sair do Modo Android Auto", Modifier.size(24.dp), Color(0xFFFFD33C))
	}
}
