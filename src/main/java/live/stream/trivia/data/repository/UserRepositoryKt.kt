package live.stream.trivia.data.repository
